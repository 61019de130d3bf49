// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Reader status; a() is the tilt sensor value, null when the reader has none. */
public class g2 {
    private final TiltSensorValue tilt;

    public g2(TiltSensorValue tilt) { this.tilt = tilt; }
    public TiltSensorValue a() { return tilt; }
}
