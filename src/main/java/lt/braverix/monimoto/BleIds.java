/*
 * Shared Bluetooth identifiers for the phone-key adverts, with the service UUID taken from
 * BleController, plus helpers that build big-endian byte fields.
 */
package lt.braverix.monimoto;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The UUIDs and byte helpers of the phone-as-key adverts and GATT service.
 */
public class BleIds {
    public static final UUID serviceUuid = BleController.serviceUuid;
    /**
     * A 16-bit UUID: under a full 128-bit one the key's 16 bytes of service data make a 34-byte
     * advert, past the 31 bytes that fit.
     */
    public static final UUID characteristicUuid = UUID.fromString("00004223-0000-1000-8000-00805f9b34fb");

    /**
     * Four bytes, big-endian.
     */
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * The two-byte sum of the bytes, big-endian.
     */
    public static byte[] checksum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            // Each byte is added as unsigned, so 0xFF counts as 255, not -1. Example: bytes 0xFF
            // and 0x02 sum to 257, giving 0x01 0x01. Sums above 65535 keep only their low 16 bits.
            sum += b & 0xFF;
        }
        return new byte[]{(byte) (sum >> 8), (byte) sum};
    }
}
