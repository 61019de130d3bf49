// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Reader settings (queried from and applied to the reader). */
public class d2 implements Cloneable {
    public ReportConfig report = new ReportConfig();
    public s1 readerMode = s1.AutoSetDenseReader;
    public c2 searchMode = c2.ReaderSelected;
    public AntennaConfigGroup antennas = new AntennaConfigGroup();
    public int session = 1;
    public SpatialConfig spatial = new SpatialConfig();

    public ReportConfig l() { return report; }
    public void a(s1 readerMode) { this.readerMode = readerMode; }
    public void a(c2 searchMode) { this.searchMode = searchMode; }
    public AntennaConfigGroup a() { return antennas; }
    public void a(int session) { this.session = session; }
    public SpatialConfig o() { return spatial; }

    @Override
    public d2 clone() {
        try {
            d2 res = (d2) super.clone();
            res.report = report.clone();
            res.antennas = antennas.clone();
            res.spatial = spatial.clone();
            return res;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
