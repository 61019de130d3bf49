// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Receives xArray location reports. */
public interface LocationReportListener {
    void onLocationReported(u0 reader, LocationReport report);
}
