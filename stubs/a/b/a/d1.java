// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Location report settings of an xArray. */
public class d1 implements Cloneable {
    public short computeWindowSeconds;
    public short tagAgeIntervalSeconds;
    public short updateIntervalSeconds;
    public boolean entryReportEnabled;
    public boolean updateReportEnabled;
    public boolean exitReportEnabled;

    public void a(short seconds) { computeWindowSeconds = seconds; }
    public void b(short seconds) { tagAgeIntervalSeconds = seconds; }
    public void c(short seconds) { updateIntervalSeconds = seconds; }
    public void b(boolean enabled) { entryReportEnabled = enabled; }
    public void c(boolean enabled) { updateReportEnabled = enabled; }
    public void d(boolean enabled) { exitReportEnabled = enabled; }

    @Override
    public d1 clone() {
        try { return (d1) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
