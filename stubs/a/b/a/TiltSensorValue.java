// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Tilt of the reader on its x and y axis. */
public class TiltSensorValue {
    private final int x;
    private final int y;

    public TiltSensorValue(int x, int y) { this.x = x; this.y = y; }
    public int a() { return x; }
    public int b() { return y; }
}
