package beaconbuilder;

import beacondata.BeaconData;

/**
 * Reads the iBeacon layout out of a BLE scan record: in a manufacturer-specific AD structure
 * (type 0xFF), the company id, then 0x02 0x15, the 16-byte proximity UUID, major and minor
 * (big-endian) and the measured power (signed byte).
 */
public class BeaconDataBuilder {

    /** The beacon the record advertises; a record of any other kind gives empty values. */
    public BeaconData build(byte[] scanRecord) {
        for (int i = 0; scanRecord != null && i < scanRecord.length; ) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xff;
            int data = i + 2;
            if (type == 0xff && length >= 26 && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int b = 0; b < 16; b++) {
                    hex.append(String.format("%02x", scanRecord[data + 4 + b] & 0xff));
                    if (b == 3 || b == 5 || b == 7 || b == 9) {
                        hex.append('-');
                    }
                }
                int major = ((scanRecord[data + 20] & 0xff) << 8) | (scanRecord[data + 21] & 0xff);
                int minor = ((scanRecord[data + 22] & 0xff) << 8) | (scanRecord[data + 23] & 0xff);
                return new BeaconData(hex.toString(), String.valueOf(major), String.valueOf(minor), scanRecord[data + 24]);
            }
            i += length + 1;
        }
        return new BeaconData("", "", "", 0);
    }
}
