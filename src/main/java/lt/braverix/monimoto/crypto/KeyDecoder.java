/*
 * Checks a 20-byte key by working out the BleIds checksum over its first 18 bytes and comparing it
 * with the last two. Only a key that matches is copied out.
 */
package lt.braverix.monimoto.crypto;

import lt.braverix.monimoto.BleIds;
import lt.braverix.monimoto.ByteUtils;

/**
 * Checks a key written to the phone's key service: 18 bytes of key data and the two-byte checksum
 * of them, as the key adverts carry it.
 */
public class KeyDecoder {
    public static final int INVALID_KEY = -1;

    /**
     * The bytes from index from to index to, both included.
     */
    public static byte[] checksumRange(byte[] buf, byte from, byte to) {
        // The indices are bytes, so this range cannot reach past index 127.
        return ByteUtils.copyRange(buf, from, to + 1);
    }

    /**
     * Copies a valid key into out and returns its length, or returns INVALID_KEY.
     */
    public int decode(byte[] in, byte[] out) {
        if (in == null || in.length != 20 || out.length < 20) return INVALID_KEY;
        byte[] csum = BleIds.checksum(checksumRange(in, (byte) 0, (byte) 17));
        if (csum[0] != in[18] || csum[1] != in[19]) return INVALID_KEY;
        // All 20 bytes are copied, checksum included. If out is longer, its tail is left as it
        // was.
        ByteUtils.copyBytes(in, 0, 20, out, 0);
        return 20;
    }
}
