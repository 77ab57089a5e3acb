/*
 * Encrypts a byte array with AES in CBC mode under a caller-supplied key. createCipher builds an
 * encrypt-mode cipher, runCipher streams the input through it, and encrypt joins the two with no
 * padding, turning any exception into a null result.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher{

    /**
     * Sixteen bytes, one AES block, used as the IV for every cipher that encrypt creates.
     */
    static public final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static byte[] runCipher(Cipher cipher, byte[] in) throws Exception {
        InputStream instream = new ByteArrayInputStream(in);
        CipherInputStream cipherInputStream = new CipherInputStream(instream, cipher);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int currentValue;
        // read returns -1 at end of stream, which ends the loop; each other value is one output
        // byte from 0 to 255.
        while((currentValue = cipherInputStream.read()) >=0) {
            outputStream.write(currentValue);
        }
        return outputStream.toByteArray();
    }

    public static Cipher createCipher(byte[] key, byte[] iv, String padding) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        return cipher;
    }

    public static byte[] encrypt(byte[] k, byte[] in) {
        try {
            // With NoPadding the output is as long as the input, so a 16-byte payload gives one
            // 16-byte block.
            Cipher cipher = createCipher(k, iv, "NoPadding");
            return runCipher(cipher, in);
        } catch (Exception e) {
            // unsuccessful encryption
            return null;
        }
    }
}
