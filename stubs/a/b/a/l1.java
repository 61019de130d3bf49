// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** The SDK's checked exception. */
public class l1 extends Exception {
    public l1(String message) {
        super(message);
    }

    public l1(String message, Throwable cause) {
        super(message, cause);
    }
}
