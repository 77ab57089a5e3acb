/*
 * Turns an id, a segment and a counter into a hex string by shifting each byte of their joined
 * text up by 9, and reverses that. getPart then slices the restored text at fixed positions.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.util.Log;

import lt.braverix.monimoto.MonimotoMessages;

public class Scrambler {

    public static String scramble(String imei, String segment, String counter)
    {
        String scrambled;

        String val = imei+segment+counter;
        Log.d("SScrambler", "1. "+ val);

        byte[] buf = val.getBytes();
        for (int i=0;i<buf.length;i++) {
            // Byte arithmetic wraps around, e.g. '0' (0x30) becomes 0x39; unscramble subtracts the
            // same 9.
            buf[i] += 9;
        }
        scrambled = MonimotoMessages.toHex(buf);
        Log.d("SScrambler", "E. "+ scrambled);
        return scrambled;
    }

    public static String unscramble(String text) {
        String descrambled;
        byte[] buf = MonimotoMessages.hexToBytes(text);
        for (int i=0;i<buf.length;i++) {
            buf[i] -= 9;
        }

        descrambled = new String(buf);

        return descrambled;
    }

    public static String getPart(String text, int part) {
        String descrambled = unscramble(text);

        switch (part) {
            case 0:
                // Assumes a 12-character first field and a 4-character segment, e.g.
                // "123456789012"+"ABCD"+"7" gives part 1 "ABCD". Shorter text throws
                // StringIndexOutOfBoundsException, and parts other than 0 to 2 return null.
                return descrambled.substring(0, 12);
            case 1:
                return descrambled.substring(12, 16);
            case 2:
                return descrambled.substring(16);
            default:
                break;
        }

        return null;
    }
}
