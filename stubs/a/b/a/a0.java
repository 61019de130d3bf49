// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

import java.util.ArrayList;
import java.util.List;

/** Direction settings of an xSpan. */
public class a0 implements Cloneable {
    public c0 mode = c0.HighSensitivity;
    public List<Short> enabledSectors = new ArrayList<Short>();
    public boolean entryReportEnabled;
    public boolean updateReportEnabled;
    public boolean exitReportEnabled;
    public b0 fieldOfView = b0.ReaderSelected;
    public short updateIntervalSeconds;
    public short tagAgeIntervalSeconds;

    public void a(c0 mode) { this.mode = mode; }
    public void a(short sector) { enabledSectors.add(sector); }
    public void a(boolean enabled) { entryReportEnabled = enabled; }
    public void b(boolean enabled) { updateReportEnabled = enabled; }
    public void c(boolean enabled) { exitReportEnabled = enabled; }
    public void a(b0 fieldOfView) { this.fieldOfView = fieldOfView; }
    public void c(short seconds) { updateIntervalSeconds = seconds; }
    public void b(short seconds) { tagAgeIntervalSeconds = seconds; }

    @Override
    public a0 clone() {
        try {
            a0 res = (a0) super.clone();
            res.enabledSectors = new ArrayList<Short>(enabledSectors);
            return res;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
