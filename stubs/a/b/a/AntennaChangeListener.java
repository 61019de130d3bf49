// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Told when an antenna is connected or disconnected. */
public interface AntennaChangeListener {
    void onAntennaChanged(u0 reader, int antennaPort, boolean connected);
}
