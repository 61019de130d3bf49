// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Placement of an xArray: height, facility X/Y and orientation. */
public class m1 implements Cloneable {
    public short heightCm;
    public int facilityXLocationCm;
    public int facilityYLocationCm;
    public short orientationDegrees;

    public void a(short heightCm) { this.heightCm = heightCm; }
    public void a(int facilityXLocationCm) { this.facilityXLocationCm = facilityXLocationCm; }
    public void b(int facilityYLocationCm) { this.facilityYLocationCm = facilityYLocationCm; }
    public void b(short orientationDegrees) { this.orientationDegrees = orientationDegrees; }

    @Override
    public m1 clone() {
        try { return (m1) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
