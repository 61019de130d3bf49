// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Told when the reader connection drops. */
public interface ConnectionLostListener {
    void onConnectionLost(u0 reader);
}
