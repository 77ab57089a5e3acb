/*
 * Keeps string values in a private SharedPreferences file, encrypted with AES in CBC mode. The
 * constructor derives the AES key from the secret text with SHA-256. put stores a fresh random IV
 * next to the ciphertext, both Base64-encoded and joined by a colon, and getString splits them to
 * decrypt. With name hashing on, each name is stored as the hex of its SHA-256, so reads and
 * writes must use the same setting and secret.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lt.braverix.monimoto.MonimotoMessages;

/**
 * SharedPreferences whose values are stored AES-encrypted under a key made from secureKey. With
 * encryptKeys the names are stored as hashes too.
 */
public class SecurePreferences {

    private SharedPreferences preferences;
    private byte[] key;
    private boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        // Only the first 16 of the 32 hash bytes are kept, giving an AES-128 key.
        this.key = sha(secureKey, 16);
    }

    private static byte[] sha(String text, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            byte[] result = new byte[length];
            System.arraycopy(hash, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String toKey(String name) {
        // The whole 32-byte hash is used, so a given name always maps to the same stored entry.
        return encryptKeys ? MonimotoMessages.toHex(sha(name, 32)) : name;
    }

    public void put(String name, String value) {
        if (value == null) {
            // A null value removes the entry instead of storing anything.
            preferences.edit().remove(toKey(name)).commit();
            return;
        }
        try {
            byte[] iv = new byte[16];
            // A new IV on every write means that storing the same value twice gives different
            // stored text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
            preferences.edit().putString(toKey(name),
                    Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the name is not stored or its value cannot be read with this key.
     */
    public String getString(String name) {
        String stored = preferences.getString(toKey(name), null);
        if (stored == null) return null;
        try {
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a wrong key, damaged text or a missing separator, reads as
            // absent instead of throwing.
            return null;
        }
    }
}
