// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Report settings (Settings.getReport()). */
public class ReportConfig implements Cloneable {
    public a2 mode = a2.WaitForQuery;

    public void a(a2 mode) { this.mode = mode; }

    @Override
    public ReportConfig clone() {
        try { return (ReportConfig) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
