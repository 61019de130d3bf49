// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Antenna settings (Settings.getAntennas()). */
public class AntennaConfigGroup implements Cloneable {
    /** Antenna numbers 1..32 enabled; enableAll() turns them all on. */
    public boolean[] enabled = new boolean[33];

    public AntennaConfigGroup() {
        enabled[1] = true;
    }

    public void a() {
        for (int i = 1; i < enabled.length; i++)
            enabled[i] = true;
    }

    public boolean allEnabled() {
        for (int i = 1; i < enabled.length; i++)
            if (!enabled[i]) return false;
        return true;
    }

    @Override
    public AntennaConfigGroup clone() {
        try {
            AntennaConfigGroup res = (AntennaConfigGroup) super.clone();
            res.enabled = enabled.clone();
            return res;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
