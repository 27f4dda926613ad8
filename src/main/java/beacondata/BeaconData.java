package beacondata;

/**
 * One beacon advertisement: proximity UUID, major and minor ("" when the advertisement is not an
 * iBeacon) and the measured power at 1 m.
 */
public class BeaconData {

    private final String uuid;
    private final String major;
    private final String minor;
    private final int txPower;

    public BeaconData(String uuid, String major, String minor, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }
}
