package lt.braverix.monimoto;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The UUIDs and byte helpers of the phone-as-key adverts and GATT service.
 */
public class BleIds {
    public static final UUID serviceUuid = BleController.serviceUuid;
    public static final UUID characteristicUuid = BleController.characteristicUuid;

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
            sum += b & 0xFF;
        }
        return new byte[]{(byte) (sum >> 8), (byte) sum};
    }
}
