/*
 * Wraps BLE messages in a one-byte type header plus payload. In aes mode, it encrypts the payload
 * as a single AES/CBC block. encrypt and encryptIfNeeded build outgoing frames, and decrypt
 * reverses them and checks the checksum. setupKeys takes the IV and key and decides the mode. The
 * type byte travels in front of the ciphertext but is folded into the checksum, so decrypt must
 * put it back before verifying.
 */
package lt.braverix.monimoto.crypto;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lt.braverix.monimoto.ByteUtils;
import lt.braverix.monimoto.MonimotoMessages;

public class BleCipher {

    /**
     * empty passes frames through with only the type header added; aes encrypts eligible frames
     * with key and iv.
     */
    public enum CipherMode {
        empty, aes
    }

    // message types that are sent without encryption
    private static byte[] plainTypes = {  };

    /**
     * Shared source of the random bytes that fill unused space in an encrypted block.
     */
    private static SecureRandom rnd = new SecureRandom();
    /**
     * Active AES key; setKey replaces it with defaultKey whenever a supplied key is not 16 bytes
     * long.
     */
    private byte[] key = {};
    private byte[] defaultKey = {};
    /**
     * Also selects the mode: setupKeys turns aes on only for a 16-byte IV.
     */
    private byte[] iv = {};
    private CipherMode mode = CipherMode.empty;

    /**
     * Prefixes the type byte, e.g. type 5 with payload {1,2} gives {5,1,2}.
     */
    private byte[] withHeader(byte type, byte[] bytes) {
        byte[] res = new byte[bytes.length + 1];
        res[0] = type;
        ByteUtils.copyBytes(bytes, 0, bytes.length, res, 1);
        return res;
    }

    /**
     * Rebuilds the layout encrypt checksummed (type byte, then every byte but the last) and
     * compares ChecksumCalc.checksum of it with the last byte; inputs shorter than 2 bytes fail.
     */
    private boolean verifyChecksum(byte type, byte[] bytes) {
        if (bytes == null || bytes.length < 2)
            return false;
        byte crc = bytes[bytes.length - 1];
        byte[] typedBlock = new byte[bytes.length];
        typedBlock[0] = type;
        ByteUtils.copyBytes(bytes, 0, bytes.length - 1, typedBlock, 1);

        byte crc2 = ChecksumCalc.checksum(typedBlock);
        return crc == crc2;
    }

    /**
     * One AES/CBC pass without padding, so input length must be a multiple of 16. On any exception
     * it logs and returns the input unchanged rather than throwing.
     */
    public static byte[] aesTransform(Integer direction, byte[] input, byte[] key, byte[] iv){
        try {

            Cipher mc = Cipher.getInstance("AES/CBC/NoPadding");
            mc.init(direction,  new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] result = mc.doFinal(input);

            Log.d("ENCGEN", "IN  bytes o" + direction + ": " + MonimotoMessages.toHex(input));
            Log.d("ENCGEN", "OUT bytes o" + direction + ": " + MonimotoMessages.toHex(result));
            return result;

        } catch (Exception e){
            Log.d("ENCGEN", e.getLocalizedMessage());
        }
        return input;
    }

    /**
     * Returns false only for types listed in plainTypes.
     */
    private boolean isEncryptedType(byte type){
        for (byte b:plainTypes) {
            if (b == type) {
                return false;
            }
        }
        return true;
    }

    /**
     * Round-trips an empty payload through a cipher set up without a key and logs whether the
     * checksum of a header-only frame equals a fixed expected value.
     */
    public static void selfTest () {
        BleCipher cc = new BleCipher();
        cc.setupKeys(new byte[]{}, null);

        byte[] in = {};
        byte[] enc = cc.encrypt((byte) 112, in);

        Log.d("ENCGEN", "");
        cc.decrypt(enc);

        byte[] result = cc.withHeader((byte) 112, new byte[]{});
        byte checksum = ChecksumCalc.checksum(result);
        String ok = checksum == 116 ? "" : "Failed";
        Log.d("ENCGEN", "SCR8 bytes:" + MonimotoMessages.toHex(result) + " -> " + checksum + " " + ok);

    }

    /**
     * Returns the input unchanged in empty mode, for null or empty arrays and for plain types.
     * Otherwise the bytes after the type are decrypted and checked, then returned behind the type
     * byte. The result keeps the random padding and checksum byte, so the caller must know the
     * real payload length. A checksum mismatch gives the two-byte errorResponse with code 17.
     */
    public byte[] decrypt(byte[] bytes) {
        String _bytes = MonimotoMessages.toHex(bytes);
        Log.d("ENCGEN-", "decrypting request " + _bytes);
        if (mode == CipherMode.empty) return bytes;
        if (bytes == null || bytes.length == 0) return bytes;
        byte type = bytes[0];
        if (!isEncryptedType(type)) return bytes;
        Log.d("ENCGEN-", "decrypting... " + _bytes);
        bytes = ByteUtils.copyFrom(bytes, 1);
        bytes = aesTransform(Cipher.DECRYPT_MODE, bytes, key, iv);

        boolean checksumOK = verifyChecksum(type, bytes);
        if (!checksumOK) return errorResponse(type, (byte) 17);

        Log.d("ENCGEN-", "" + _bytes);

        byte[] res = new byte[bytes.length + 1];
        res[0] = type;
        ByteUtils.copyBytes(bytes, 0, bytes.length, res, 1);
        Log.d("ENCGEN-", "result " + MonimotoMessages.toHex(res));
        return res;
    }

    public CipherMode getMode() {
        return mode;
    }

    /**
     * The payload may be at most 15 bytes, so that payload, padding and checksum fill one 16-byte
     * block.
     */
    public byte[] encrypt(byte type, byte[] bytes) {
        byte[] res;
        if (mode == CipherMode.empty) return withHeader(type, bytes);
        // Longer payloads don't fit one block and are returned with only the type header,
        // unencrypted.
        if (bytes.length > 15) {
            Log.d("ENCGEN", "encryption payload too long: " + bytes.length);
            return withHeader(type, bytes);
        }

        if (!isEncryptedType(type)) return withHeader(type, bytes);

        // The type byte sits at index 0 so the checksum covers it, but it is left out of the
        // encrypted block. Example: a 3-byte payload gives type, 3 data bytes and 12 random bytes;
        // the block is those 15 bytes plus the checksum, and the result is the type plus 16 cipher
        // bytes.
        byte[] typedBlock = new byte[16];
        typedBlock[0] = type;
        ByteUtils.copyBytes(bytes, 0, bytes.length, typedBlock, 1);
        // - fill the rest of the block with random padding bytes

        if (bytes.length < 15) {
            int len = 15 - bytes.length;
            byte[] pad = new byte[len];
            rnd.nextBytes(pad);
            ByteUtils.copyBytes(pad, 0, len, typedBlock, bytes.length + 1);
        }

        // - calculate checksum
        byte crc = ChecksumCalc.checksum(typedBlock);
        // - create block = data + padding + crc
        byte[] block = new byte[16];
        // - copy data and padding without the type byte
        ByteUtils.copyBytes(typedBlock, 1, 16, block,0);
        // - copy crc
        block[15] = crc;

        res = aesTransform(Cipher.ENCRYPT_MODE, block, key, iv);
        return withHeader(type, res);
    }

    /**
     * Takes an already framed message, type byte first, and encrypts it through encrypt. In empty
     * mode, for plain types or for null or empty input, the same array is returned.
     */
    public byte[] encryptIfNeeded(byte[] bytes) {
        if (mode == CipherMode.empty) return bytes;
        if (bytes == null || bytes.length < 1) return bytes;
        byte type = bytes[0];
        if (!isEncryptedType(type)) return bytes;

        byte[] data = {};
        if (bytes.length > 1) {
            data = ByteUtils.copyFrom(bytes,1);
        }
        return encrypt(type,data);
    }

    public void setMode(CipherMode mode) {
        this.mode = mode;
    }

    /**
     * The IV length picks the mode. The key is set with did 0, so a missing or wrong-length key
     * falls back to defaultKey and setKey never reports false here.
     */
    public void setupKeys(byte[] iv, byte[] keyPhrase) {
        Log.d("CONNN", ""+MonimotoMessages.toHex(iv));
        this.iv = iv;
        setMode(iv.length == 16 ? CipherMode.aes : CipherMode.empty);
        setKey(keyPhrase, (byte)0);
    }

    /**
     * Returns false only when the key is unusable and did is nonzero; the fallback to defaultKey
     * happens in both cases.
     */
    public boolean setKey(byte[] key, byte did) {
        // sets the given key, falls back to the default key if it is not 16 bytes long

        if (key == null || key.length != 16) {
            this.key = defaultKey;
            Log.d("CONNN", "CEnc.setKey " + " did(static)");
            if (did == (byte)0) return true;
            return false;
        }

        Log.d("CONNN", "CEnc.setKey");
        this.key = key;
        return true;
    }

    /**
     * Two-byte reply: the frame's type followed by an error code.
     */
    private byte[] errorResponse(byte type, byte errorCode) {
        byte[] res = new byte[2];
        res[0] = type;
        res[1] = errorCode;
        return res;
    }
}
