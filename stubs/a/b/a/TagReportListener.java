// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Receives the tags of each report. */
public interface TagReportListener {
    void onTagReported(u0 reader, TagReport report);
}
