// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** One tag of a report: EPC as hex text, antenna port, peak RSSI in dBm. */
public class Tag {
    private final String epc;
    private final int antennaPortNumber;
    private final double peakRssiInDbm;

    public Tag(String epc, int antennaPortNumber, double peakRssiInDbm) {
        this.epc = epc;
        this.antennaPortNumber = antennaPortNumber;
        this.peakRssiInDbm = peakRssiInDbm;
    }

    public String getEpc() { return epc; }
    public int getAntennaPortNumber() { return antennaPortNumber; }
    public double getPeakRssiInDbm() { return peakRssiInDbm; }
}
