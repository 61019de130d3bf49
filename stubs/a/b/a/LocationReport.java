// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
package a.b.a;

/** Where an xArray places a tag, in cm from the facility origin. */
public class LocationReport {
    private final String epc;
    private final int locationXCm;
    private final int locationYCm;

    public LocationReport(String epc, int locationXCm, int locationYCm) {
        this.epc = epc;
        this.locationXCm = locationXCm;
        this.locationYCm = locationYCm;
    }

    public String getEpc() { return epc; }
    public int getLocationXCm() { return locationXCm; }
    public int getLocationYCm() { return locationYCm; }
}
