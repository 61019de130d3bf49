// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Spatial settings (Settings.getSpatialConfig()): mode, placement, location and direction. */
public class SpatialConfig implements Cloneable {
    public f2 mode = f2.Inventory;
    public m1 placement = new m1();
    public d1 location = new d1();
    public a0 direction = new a0();

    public void a(f2 mode) { this.mode = mode; }
    public m1 d() { return placement; }
    public d1 b() { return location; }
    public a0 a() { return direction; }

    @Override
    public SpatialConfig clone() {
        try {
            SpatialConfig res = (SpatialConfig) super.clone();
            res.placement = placement.clone();
            res.location = location.clone();
            res.direction = direction.clone();
            return res;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
