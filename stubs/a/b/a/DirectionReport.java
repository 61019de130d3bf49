// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** The sector an xSpan last saw a tag in. */
public class DirectionReport {
    private final String epc;
    private final int lastReadSector;

    public DirectionReport(String epc, int lastReadSector) {
        this.epc = epc;
        this.lastReadSector = lastReadSector;
    }

    public String getEpc() { return epc; }
    public int getLastReadSector() { return lastReadSector; }
}
