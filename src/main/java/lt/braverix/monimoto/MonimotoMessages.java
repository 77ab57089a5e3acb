/*
 * Builds the byte frames of a device command protocol and decodes the device's replies into
 * string-keyed maps. Each build method writes a command byte, often followed by a big-endian short
 * parsed from the sNumber string, then its own arguments. Most of them log the frame in hex, and
 * all of them pass it to encodeCommand, which hands it to the shared static secureChannel. Replies
 * go the other way: decodeResponse decrypts with the same secureChannel, and parseResponseBase
 * fills command, success and errorstring from the first two bytes. A switch on the command byte
 * then lets one parse method add its own fields. Because the cipher is shared static state, its
 * mode at call time decides the layouts built by buildAdvancedSettings and buildQueuedCommand and
 * the text length read by parseApn.
 */
package lt.braverix.monimoto;

import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import lt.braverix.monimoto.crypto.BleCipher;

public class MonimotoMessages {

    /**
     * Indexed by the status byte at offset 1 of a reply: status 6 gives "invalid pin", and the 11
     * entries cover statuses 0 to 10. Both parseResponseBase and errorMessage bound-check the
     * index before use, since a signed status byte can be negative.
     */
    private static String[] errorMessages = {"successful", "failed", "not exists", "already exist", "no space", "invalid size", "invalid pin", "invalid type", "invalid profile", "invalid lang", "already configured"};
    /**
     * Equals 0x64, the status byte that parseResponseBase treats as success for a system info
     * (0x71) reply.
     */
    public final static Integer ackSuccess = 100;

    /**
     * These constants are used both when building frames and as case labels in decodeResponse. As
     * static final constants they qualify as switch labels.
     */
    public static final byte MC_VERSION = 0x7e;
    /**
     * The cast stores 0x95 as the signed byte -107, and reply bytes are compared against that same
     * signed value.
     */
    public static final byte MC_GETAESIV = (byte) 0x95;

    /**
     * Shared by every build and decode call in the class: encodeCommand encrypts through it and
     * decodeResponse decrypts through it. Its getMode() result also picks frame layouts, so
     * reconfiguring it changes all later frames and parses.
     */
    public static BleCipher secureChannel = new BleCipher();

    /**
     * Puts profile, lang and the phone number before the two-byte number, unlike
     * buildGeneralSettings, which puts the number right after the command byte. Example: sNumber
     * "1234", profile 1, lang 2 and phone "5" give 70 01 02, then 00 00 00 00 00 00 00 05, then 04
     * d2.
     */
    public static byte[] buildInit(
            String sNumber,
            byte profile,
            byte lang,
            String sPhoneNumber
    ) {

        long phoneNumber = Long.parseLong(sPhoneNumber);

        // 13 = 1 command + 1 profile + 1 lang + 8 phone number + 2 number. sPhoneNumber must parse
        // as a long and sNumber as a short (-32768..32767), or NumberFormatException is thrown
        // before anything is sent.
        ByteBuffer buf = ByteBuffer.allocate(13);
        buf.put((byte) 0x70);
        buf.put(profile);
        buf.put(lang);
        buf.putLong(phoneNumber);
        buf.putShort(Short.parseShort(sNumber));

        Log.d("MCMD Init", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    public static byte[] buildUnpair(String sNumber) {

        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0x7d);
        buf.putShort(Short.parseShort(sNumber));
        Log.d("MCMD Unpair", toHex(buf.array()));
        return encodeCommand(buf.array());
    }


    /**
     * A one-byte frame holding MC_VERSION. The reply comes back under the same 0x7e and is read by
     * parseVersion.
     */
    public static byte[] buildGetVersion() {

        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put(MC_VERSION);
        Log.d("MCMD Version", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    /**
     * The reply's status byte gets special handling in parseResponseBase, and parseSystemInfo
     * reuses it as a state value.
     */
    public static byte[] buildGetSystemInfo() {
        byte[] a = new byte[1];
        a[0] = 0x71;
        Log.d("MCMD GetSystemInfo", "requested");
        return encodeCommand(a);
    }

    public static byte[] buildDisconnect() {
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put((byte) 0x81);
        Log.d("MCMD Disconnect", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    public static byte[] buildGetGeneralSettings(String sNumber) {
        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0x75);
        buf.putShort(Short.parseShort(sNumber));
        Log.d("MCMD GeneralSettings", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    public static byte[] buildGetAdvancedSettings(String sNumber) {
        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0x76);
        buf.putShort(Short.parseShort(sNumber));
        Log.d("MCMD AdvancedSettings", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    /**
     * part is copied unchanged as the fourth byte. Replies come back as command 0x7f and are read
     * by parseApn.
     */
    public static byte[] buildApnRequest(String sNumber, byte part) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.put((byte) 0x7f);
        buf.putShort(Short.parseShort(sNumber));
        buf.put(part);
        return encodeCommand(buf.array());
    }

    /**
     * decodeResponse has no case for 0x96, so a reply to this frame yields only the base fields
     * command, success and errorstring.
     */
    public static byte[] buildHandshake() {
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put((byte) 0x96);
        return encodeCommand(buf.array());
    }


    public static byte[] buildGetKeySensitivity() {
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put((byte) 0x94);
        Log.d("MCMD getKeySensitivity", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    /**
     * sensitivity is sent as-is, and parseKeySensitivity reads the value back from offset 2 of a
     * 0x94 reply.
     */
    public static byte[] buildSetKeySensitivity(byte sensitivity) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.put((byte) 0x93);
        buf.put(sensitivity);
        return encodeCommand(buf.array());
    }



    /**
     * part is the only argument; a 0x87 reply carries a queue byte at offset 2 and up to ten text
     * bytes, see parseQueuedText.
     */
    public static byte[] buildGetQueuedText(byte part) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.put((byte) 0x87);
        buf.put(part);
        return encodeCommand(buf.array());
    }

    public static byte[] buildStartDfu() {
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put((byte) 0x89);
        Log.d("MCMD startDFU", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    public static byte[] buildGetImei(String sNumber) {
        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0xa3);
        buf.putShort(Short.parseShort(sNumber));
        Log.d("MCMD Get IMEI", toHex(buf.array()));
        return encodeCommand(buf.array());
    }




    /**
     * Same three-byte layout as buildGetQueuedData, buildGetDeviceVersions and buildStatusRequest:
     * the command byte, then the number as a big-endian short.
     */
    public static byte[] buildGetQueuedAck(String sNumber) {

        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0xa6); // command
        buf.putShort(Short.parseShort(sNumber));
        return encodeCommand(buf.array());
    }

    public static byte[] buildGetQueuedData(String sNumber) {

        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0xa5); // command
        buf.putShort(Short.parseShort(sNumber));
        return encodeCommand(buf.array());
    }

    public static byte[] buildGetDeviceVersions(String sNumber) {

        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0xa4); // command
        buf.putShort(Short.parseShort(sNumber));
        return encodeCommand(buf.array());
    }


    /**
     * reason is copied after 0x82. The 10-byte reply is spread over eight status fields by
     * parseStatusSemaphore.
     */
    public static byte[] buildGetStatusSemaphore(byte reason) {

        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.put((byte) 0x82); // command
        buf.put(reason);
        Log.d("MCMD getStatusSemafor" , toHex(buf.array()));
        return encodeCommand(buf.array());
    }




    public static byte[] buildGetProxy() {
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put((byte) 0x85);
        Log.d("MCMD getProxy", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    /**
     * The second byte is 1 when registered is true and 0 otherwise; a null Boolean throws
     * NullPointerException on unboxing. parseAesIv accepts only a 19-byte reply.
     */
    public static byte[] buildGetAesIv(Boolean registered) {
        byte[] a = new byte[2];
        a[0] = MC_GETAESIV;
        a[1] = (byte) (registered ? 0x01 : 0x00);
        //goes before encoding
        Log.d("MCMD GetAesIv", "requested registered:" + registered);
        return encodeCommand(a);
    }

    public static byte[] buildGetLastGsm() {
        ByteBuffer buf = ByteBuffer.allocate(1);
        buf.put((byte) 0x88);
        Log.d("MCMD getLastGsm", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    /**
     * keyID is sent with no number. parseKeyInfo reads slot, key id and state back from the 0x72
     * reply.
     */
    public static byte[] buildGetKeyInfo(byte keyID) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.put((byte) 0x72);
        buf.put(keyID);
        Log.d("MCMD GetKeyInfo", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    public static byte[] buildStatusRequest(String sNumber) {

        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0xa7); // command
        buf.putShort(Short.parseShort(sNumber));
        return encodeCommand(buf.array());
    }

    public static byte[] buildBindRequest(String sNumber) { //generates 0x83 request command
        ByteBuffer buf = ByteBuffer.allocate(3);
        buf.put((byte) 0x83);
        buf.putShort(Short.parseShort(sNumber));
        return encodeCommand(buf.array());
    }

    /**
     * Packs two hex digits per byte, high nibble first: "1a2b" gives {0x1a, 0x2b}. A null input
     * returns null. The string must have even length, or charAt(i + 1) throws on the last digit.
     */
    public static byte[] hexToBytes(String s) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 10 bytes = 1 command + 2 number + 6 key bytes + 1 type, so sRFID is expected to be 12 hex
     * digits. Longer input throws BufferOverflowException. Shorter input shifts type forward and
     * leaves trailing zeros.
     */
    public static byte[] buildAddKey(
            String sNumber,
            String sRFID,
            byte type) {

        ByteBuffer buf = ByteBuffer.allocate(10);
        buf.put((byte) 0x77);
        buf.putShort(Short.parseShort(sNumber));
        buf.put(hexToBytes(sRFID));
        buf.put(type);
        Log.d("MCMD AddNewKey", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    public static byte[] buildDeleteKey(
            String sNumber,
            String sRFID) {

        // 9 bytes = 1 command + 2 number + 6 key bytes; there is no type byte, unlike add and
        // edit.
        ByteBuffer buf = ByteBuffer.allocate(9);
        buf.put((byte) 0x79);
        buf.putShort(Short.parseShort(sNumber));
        buf.put(hexToBytes(sRFID));

        Log.d("MCMD DeleteKey ", toHex(buf.array()));
        return encodeCommand(buf.array());
    }

    /**
     * Same 10-byte layout as buildAddKey, but under command 0x78.
     */
    public static byte[] buildEditKey(String sNumber, String sRFID, byte type) {

        ByteBuffer a = ByteBuffer.allocate(10);
        a.put((byte) 0x78);
        a.putShort(Short.parseShort(sNumber));
        a.put(hexToBytes(sRFID));
        a.put(type);

        Log.d("MCMD EditKey", toHex(a.array()));
        return encodeCommand(a.array());
    }

    /**
     * 13 bytes = 1 command + 2 number + 1 profile + 1 lang + 8 phone. parseGeneralSettings reads
     * profile, language and the phone number back at offsets 2, 3 and 4..11 of the reply.
     */
    public static byte[] buildGeneralSettings(
            String sNumber,
            byte profile,
            byte lang,
            String sPhoneNumber
    ) {

        long phoneNumber = Long.parseLong(sPhoneNumber);

        ByteBuffer a = ByteBuffer.allocate(13);
        a.put((byte) 0x7a);
        a.putShort(Short.parseShort(sNumber));
        a.put(profile);
        a.put(lang);
        a.putLong(phoneNumber);

        Log.d("MCMD SetGeneralSettings", toHex(a.array()));
        return encodeCommand(a.array());
    }

    public static byte[] buildAdvancedSettings(
            String sNumber,
            short normalPing,
            short stillPing,
            short movingPing,
            short startTime,
            short stopTime,
            short activityWindow,
            byte movementLevel,
            byte onNormalPing // without encryption sent only if >= 0

    ) {

        // Without encryption the number is sent and onNormalPing is optional: 1 + 2 + 12 for the
        // six shorts + 1 level = 16 bytes. onNormalPing adds one byte when it is >= 0, so -1
        // leaves it out.
        if (secureChannel.getMode() == BleCipher.CipherMode.empty) { //no encryption
            ByteBuffer a = ByteBuffer.allocate((onNormalPing < 0) ? 16 : 17);
            a.put((byte) 0x7b);
            a.putShort(Short.parseShort(sNumber));
            a.putShort(normalPing);
            a.putShort(stillPing);
            a.putShort(movingPing);
            a.putShort(startTime);
            a.putShort(stopTime);
            a.putShort(activityWindow);
            a.put(movementLevel);
            if (onNormalPing >= 0) {
                a.put(onNormalPing);
            }
            Log.d("MCMD SetAdvancedSet", toHex(a.array()));
            return encodeCommand(a.array());
        } else { //aes encryption
            // With encryption the number is omitted and onNormalPing is always written, even when
            // negative: 1 + 12 + 1 + 1 = 15 bytes.
            ByteBuffer a = ByteBuffer.allocate(15);
            a.put((byte) 0x7b);
            a.putShort(normalPing);
            a.putShort(stillPing);
            a.putShort(movingPing);
            a.putShort(startTime);
            a.putShort(stopTime);
            a.putShort(activityWindow);
            a.put(movementLevel);
            a.put(onNormalPing);
            Log.d("MCMD SetAdvancedSet aes", toHex(a.array()));
            return encodeCommand(a.array());
        }
    }

    /**
     * Both values are written as big-endian shorts after 0x7c, 5 bytes in all.
     */
    public static byte[] buildNewPin(
            String sNumber,
            String sNewPin) {
        ByteBuffer a = ByteBuffer.allocate(5);
        a.put((byte) 0x7c);
        a.putShort(Short.parseShort(sNumber)); //Pin
        a.putShort(Short.parseShort(sNewPin)); //NewPin
        Log.d("MCMD SetNewPin", toHex(a.array()));
        return encodeCommand(a.array());
    }

    /**
     * Wraps another command byte and its payload in a 0x80 frame. With no encryption the frame is
     * 20 bytes and carries the number, so 1 + 2 + 1 leaves 16 bytes for the payload. With
     * encryption the frame is 16 bytes without the number, leaving 14. A shorter payload leaves
     * trailing zero bytes, and a longer one throws BufferOverflowException.
     */
    public static byte[] buildQueuedCommand(
            String sNumber,
            byte command,
            byte[] payload) {

        boolean needQueue = (secureChannel.getMode() == BleCipher.CipherMode.empty);
        ByteBuffer a = ByteBuffer.allocate(needQueue ? (16 + 4) : 16);

        a.put((byte) 0x80);
        if (needQueue) {
            a.putShort(Short.parseShort(sNumber)); //Queue Number
        }
        a.put(command); //command you need to send
        a.put(payload); //payload for command
        return encodeCommand(a.array()); //queued commmand

    }

    public static byte[] buildSetProxy(String proxy) {
        Log.d("PROXYIP", proxy);
        String[] vars = proxy.split(":|\\.");
        ByteBuffer a = ByteBuffer.allocate(vars.length + 2);
        a.put((byte) 0x84);
        int i = 0;
        for (String v : vars) {
            i++;
            // Parts 1 to 4 are address octets, parsed as a short so 192 fits. Only the low byte is
            // kept, here 0xc0, and a value above 255 loses its high byte.
            if (i < 5) { //IP
                short k = Short.parseShort(v);
                ByteBuffer b = ByteBuffer.allocate(2);
                b.putShort(k);
                a.put(b.get(1));
            } else { //PORT
                int k = Integer.parseInt(v);

                ByteBuffer b = ByteBuffer.allocate(4);
                b.putInt(k);
                a.put(b.get(2));
                a.put(b.get(3));
            }
        }
        Log.d("MCMD setProxy PROXYIP", toHex(a.array()));
        return encodeCommand(a.array()); //ip address
    }

    // Decodes a received response and dispatches it by its command byte
    public static Map decodeResponse(byte[] bytes) {
        // Decryption comes first so parseResponseBase and the switch see plaintext. A null or
        // one-byte result still gets a map with success 255 and "empty response", and the switch
        // is skipped.
        byte[] out = secureChannel.decrypt(bytes);
        Map baseResponse = parseResponseBase(out);
        if ((out == null) || (out.length < 2)) {
            return baseResponse;
        }
        // Each parse method receives the same map and adds its fields. A command byte with no case
        // returns only command, success and errorstring.
        switch (out[0]) {
            case (byte) 0x80:
                baseResponse = parseQueueNumber(out, baseResponse);
                break;
            case (byte) 0xa5: //queued data
                baseResponse = parseQueuedData(out, baseResponse);
                break;
            case (byte) 0xa4:
                baseResponse = parseDeviceVersions(out, baseResponse);
                break;
            case (byte) 0xa6:
                baseResponse = parseQueuedAck(out, baseResponse);
                break;
            case (byte) 0x87:
                baseResponse = parseQueuedText(out, baseResponse);
                break;
            case (byte) 0x82:
                baseResponse = parseStatusSemaphore(out, baseResponse);
                break;
            case (byte) 0x94:
                baseResponse = parseKeySensitivity(out, baseResponse);
                break;
            case (byte) 0x88:
                baseResponse = parseLastGsm(out, baseResponse);
                break;
            case MC_GETAESIV:
                baseResponse = parseAesIv(out, baseResponse);
                break;
            case (byte) 0x85:
                baseResponse = parseProxy(out, baseResponse);
                break;
            case (byte) 0x84:
                baseResponse = parseProxyAck(out, baseResponse);
                break;
            case (byte) 0x89:
                baseResponse = parseDfuResponse(out, baseResponse);
                break;
            case (byte) 0xa3:
                baseResponse = parseImei(out, baseResponse);
                break;
            case (byte) 0x72:
                baseResponse = parseKeyInfo(out, baseResponse);
                break;
            case (byte) 0x71:
                baseResponse = parseSystemInfo(out, baseResponse);
                break;
            case (byte) 0x70:
                baseResponse = parseInitResponse(out, baseResponse);
                break;
            case (byte) 0x7b:
                baseResponse = parseAdvancedSaved(out, baseResponse);
                break;
            case (byte) 0x7a:
                baseResponse = parseGeneralSaved(out, baseResponse);
                break;
            case (byte) 0x7c:
                baseResponse = parsePinChanged(out, baseResponse);
                break;
            case (byte) 0x7d:
                baseResponse = parseUnbindAck(out, baseResponse);
                break;
            case (byte) 0x76:
                baseResponse = parseAdvancedSettings(out, baseResponse);
                break;
            case (byte) 0x75:
                baseResponse = parseGeneralSettings(out, baseResponse);
                break;
            case MC_VERSION:
                baseResponse = parseVersion(out, baseResponse);
                break;
            case (byte) 0x7f:
                baseResponse = parseApn(out, baseResponse);
                break;
            case (byte) 0x77:
                baseResponse = parseAddKeyAck(out, baseResponse);
                break;
            case (byte) 0x79:
                baseResponse = parseDeleteKeyAck(out, baseResponse);
                break;
            case (byte) 0x78:
                baseResponse = parseEditKeyAck(out, baseResponse);
                break;
        }
        return baseResponse;
    }

    /**
     * Stores the queue number as a one-element byte array from offset 2, not as an Integer like
     * parseQueuedData and parseQueuedAck do.
     */
    public static Map parseQueueNumber(byte[] bytes, Map response) {
        if ((bytes[0] == (byte) 0x80) && (bytes.length >= 3)) {
            response.put("queuenumber", ByteUtils.copyRange(bytes, 2, 3));
        }
        return response;
    }

    public static Map parseKeyInfo(byte[] bytes, Map response) {
        // Requires status 0 and at least 13 bytes: slot at offset 2, key id at 3..8, then type at
        // 9, state at 10, battery at 11 and rssi at 12. tamper is always 0 and onoff always 1 in
        // both branches.
        if ((bytes[0] == (byte) 0x72) && (bytes[1] == (byte) 0x00) && (bytes.length >= 13)) {
            byte[] KeyID = ByteUtils.copyRange(bytes, 3, 9);
            Log.d("MCD RESPONSE", "72 KeyID: " + toHex(KeyID) + " " + String.valueOf(bytes.length));

            response.put("keyid", toHex(KeyID));
            response.put("slot", new Integer(bytes[2]));
            response.put("type", new Integer(bytes[9]));
            response.put("state", new Integer(bytes[10]));
            response.put("battery", new Integer(bytes[11]));
            response.put("rssi", new Integer(bytes[12]));
            response.put("tamper", 0);
            response.put("onoff", new Integer(1));
            response.put("successstring", "Received Key Info!");
            Log.d("ResponseGetKeyInfo", response.get("keyid").toString() + " state:" + response.get("state").toString() + " onoff:" + response.get("onoff").toString());
        } else {
            Log.d("MCD RESPONSE", "72 not successfull -  " + errorMessage(bytes[1]));
            response.put("keyid", "");
            response.put("slot", 0);
            response.put("type", 0);
            response.put("state", 0);
            response.put("battery", 0);
            response.put("rssi", 0);
            response.put("tamper", 0);
            response.put("onoff", new Integer(1));
            response.put("successstring", errorMessage(bytes[1]));
        }
        return response;
    }

    private static String errorMessage(byte code) {
        // The range check also catches negative bytes: a status of 0xff is -1 as a byte and
        // returns an empty string.
        return ((code >= 0) && (code < errorMessages.length)) ? errorMessages[code] : "";
    }

    public static Map parseGeneralSettings(byte[] bytes, Map response) {
        // BigInteger reads the eight phone bytes as a signed big-endian value, and longValue
        // returns it unchanged. This matches the putLong in buildGeneralSettings.
        if ((bytes[0] == (byte) 0x75) && (bytes.length >= 12)) {
            byte[] PhoneNumber = ByteUtils.copyRange(bytes, 4, 12);
            Long iPhoneNumber = new BigInteger(PhoneNumber).longValue();
            Log.d("MCD RESPONSE", "75 phonenumber: " + iPhoneNumber.toString());

            response.put("phonenumber", iPhoneNumber.toString());
            response.put("profile", new Integer(bytes[2]));
            response.put("language", new Integer(bytes[3]));
            response.put("successstring", "Received GeneralSettings!");
            Log.d("ResponseGetSystemInfo", response.get("phonenumber").toString() + " profile:" + response.get("profile").toString() + " language:" + response.get("language").toString());

        }
        return response;
    }

    public static Map parseQueuedText(byte[] bytes, Map response) {
        // Text runs from offset 3 up to at most offset 13, so ten bytes at most. It is decoded
        // with the platform charset and trimmed, which strips NUL padding too.
        if ((bytes[0] == (byte) 0x87) && (bytes.length >= 3)) {
            response.put("queuenumber", new Integer(bytes[2]));
            response.put("sdata", bytesToTrimmedText(ByteUtils.copyRange(bytes, 3, Math.min(13, bytes.length))));
        }
        return response;
    }

    public static Map parseSystemInfo(byte[] bytes, Map response) {
        // Offset 1, the status byte, is reused as state: 100 (the ackSuccess value) is reported as
        // 1 and any other value is kept as-is. Offset 2 is the battery under the key "batery",
        // offset 3 the GSM level, and the rest is the operator name.
        if ((bytes[0] == (byte) 0x71) && (bytes.length >= 4)) {
            byte[] OperatorName = ByteUtils.copyFrom(bytes, 4);

            Log.d("MCD RESPONSE", "71 Operator Name: " + bytesToText(OperatorName));

            response.put("operatorname", bytesToText(OperatorName));
            response.put("gsmlevel", new Integer(bytes[3]));
            response.put("batery", new Integer(bytes[2]));
            Integer state = new Integer(bytes[1]);
            if (state == 100) state = 1;
            response.put("state", state);
            response.put("successstring", "Received System Info!");
            Log.d("ResponseGetSystemInfo", response.get("operatorname").toString() + " batery:" + response.get("batery").toString() + " GSM:" + response.get("gsmlevel").toString());

        }
        return response;
    }


    public static Map parseQueuedData(byte[] bytes, Map response) {
        // The queue number at offsets 2..3 is read as a signed big-endian 16-bit value: 00 05
        // gives 5 and ff ff gives -1. The remaining bytes go to sdata as lowercase hex.
        if ((bytes[0] == (byte) 0xa5) && (bytes.length >= 4)) {
            byte[] queue = ByteUtils.copyRange(bytes, 2, 4);
            response.put("queuenumber", new BigInteger(queue).intValue());
            response.put("sdata", toHex(ByteUtils.copyFrom(bytes, 4)));
        }
        return response;
    }

    public static Map parseDeviceVersions(byte[] bytes, Map response) {
        // There is no length check beyond the two-byte minimum of decodeResponse; everything after
        // the status byte is stored as hex.
        if (bytes[0] == (byte) 0xa4) {
            byte[] versions = ByteUtils.copyFrom(bytes, 2);
            Log.d("MCD RESPONSE", "A4 dversions: " + toHex(versions));

            response.put("dversions", toHex(versions));
        }
        return response;
    }

    public static Map parseQueuedAck(byte[] bytes, Map response) {
        // Same layout and decoding as parseQueuedData, under command 0xa6.
        if ((bytes[0] == (byte) 0xa6) && (bytes.length >= 4)) {
            byte[] queue = ByteUtils.copyRange(bytes, 2, 4);
            response.put("queuenumber", new BigInteger(queue).intValue());
            response.put("sdata", toHex(ByteUtils.copyFrom(bytes, 4)));
        }
        return response;
    }

    public static Map parseLastGsm(byte[] bytes, Map response) {
        // Offsets 2..5 hold a signed 32-bit seconds value that is scaled to milliseconds in long
        // arithmetic. Example: 00 00 0e 10 is 3600 seconds, stored as 3600000.
        if ((bytes[0] == (byte) 0x88) && (bytes.length >= 8)) {
            byte[] timestamp = ByteUtils.copyRange(bytes, 2, 6);
            Long ts = new BigInteger(timestamp).longValue() * 1000;
            Log.d("MCD RESPONSE", "88 timestamp: " + ts.toString());
            response.put("timestamp", ts);
            response.put("gsm", new Integer(bytes[6]));
            response.put("status", new Integer(bytes[7]));
        }
        return response;
    }

    public static Map parseAesIv(byte[] bytes, Map response) {
        // The null and empty check lets this method be called directly, outside decodeResponse.
        if ((bytes == null) || (bytes.length == 0)) return response;
        String mres = toHex(bytes);
        Log.d("CONNN", "22 CMD  IV response: " + mres + " (" + bytes.length + ")");
        // Only exactly 19 bytes are accepted: command, status, a type byte, then a 16-byte IV
        // stored both as hex and as the raw array under "ivb". Any other length overwrites success
        // with 253.
        if ((bytes[0] == MC_GETAESIV) && (bytes.length == 19)) {
            response.put("type", new Integer(bytes[2]));
            byte[] iv = ByteUtils.copyRange(bytes, 3, 19);
            response.put("iv", toHex(iv));
            response.put("ivb", iv);
        } else {
            response.put("success", 253);
        }
        return response;
    }

    public static Map parseProxy(byte[] bytes, Map response) {
        // Needs status 0 and 8 bytes. The four address bytes are masked with 0xFF so 0xc0 reads
        // 192, not -64.
        if ((bytes[0] == (byte) 0x85) && (bytes[1] == (byte) 0) && (bytes.length >= 8)) {
            response.put("success", 0);
            response.put("ip1", Integer.valueOf(bytes[2] & 0xFF));
            response.put("ip2", Integer.valueOf(bytes[3] & 0xFF));
            response.put("ip3", Integer.valueOf(bytes[4] & 0xFF));
            response.put("ip4", Integer.valueOf(bytes[5] & 0xFF));
            byte[] port = ByteUtils.copyRange(bytes, 6, 8);
            // The port is decoded as unsigned, as buildSetProxy writes it: 1f 90 gives 8080.
            response.put("port", new BigInteger(1, port).intValue());
        }

        return response;
    }



    public static Map parseProxyAck(byte[] bytes, Map response) {
        // Status 1 or 3 counts as success here: success is overwritten with 0, while errorstring
        // keeps the text parseResponseBase chose. Any other status leaves the base values
        // untouched.
        if ((bytes[0] == (byte) 0x84) && ((bytes[1] == (byte) 0x01) || (bytes[1] == (byte) 0x03))) {
            response.put("success", 0);
        }
        return response;
    }

    public static Map parseKeySensitivity(byte[] bytes, Map response) {
        // The sensitivity is the signed byte at offset 2.
        if ((bytes[0] == (byte) 0x94) && (bytes.length >= 3)) {
            Log.d("MCD RESPONSE", "Get Key Sensitivity response");
            response.put("sensitivity", new Integer(bytes[2]));
        }
        return response;
    }

    public static Map parseStatusSemaphore(byte[] bytes, Map response) {
        // Needs ten bytes: offsets 2 to 9 map in order to the eight status keys, each as a signed
        // byte.
        if ((bytes[0] == (byte) 0x82) && (bytes.length >= 10)) {
            response.put("status", new Integer(bytes[2]));
            response.put("blekeys", new Integer(bytes[3]));
            response.put("simcard", new Integer(bytes[4]));
            response.put("simpin", new Integer(bytes[5]));
            response.put("pinattempt", new Integer(bytes[6]));
            response.put("gsm", new Integer(bytes[7]));
            response.put("apn", new Integer(bytes[8]));
            response.put("proxy", new Integer(bytes[9]));

        }
        return response;
    }

    public static Map parseApn(byte[] bytes, Map response) {
        Log.d("GETAPN-", toHex(bytes));
        // Reads only when the base status is 0; the Integer cast relies on parseResponseBase
        // having set success. The text ends at offset 19 with no encryption and at 16 with it,
        // capped at the reply length. Example: a 25-byte unencrypted reply yields bytes 3..18, 16
        // characters before trimming.
        if ((bytes[0] == (byte) 0x7f) && (((Integer) response.get("success")).intValue() == 0)) {
            if (bytes.length >= 3) {
                response.put("queuenumber", ByteUtils.copyRange(bytes, 2, 3));
                if (bytes.length > 3) {
                    Integer ml = (secureChannel.getMode() == BleCipher.CipherMode.empty) ? 19 : 16;
                    Integer mlb = (bytes.length >= ml) ? ml : bytes.length;
                    response.put("sdata", bytesToTrimmedText(ByteUtils.copyRange(bytes, 3, mlb)));
                }
            }
        }
        return response;
    }

    public static Map parseVersion(byte[] bytes, Map response) {
        if ((bytes[0] == MC_VERSION) && (bytes.length >= 7)) {
            response.put("major", Integer.valueOf(bytes[2] & 0xFF));
            response.put("minor", Integer.valueOf(bytes[3] & 0xFF));
            response.put("build", Integer.valueOf(bytes[4] & 0xFF));
            response.put("internal", Integer.valueOf(bytes[5] & 0xFF));
            response.put("hardware", Integer.valueOf(bytes[6] & 0xFF));
            response.put("firmware", response.get("major").toString() + "." + response.get("minor").toString() + "." + response.get("build").toString() + "." + response.get("internal").toString());
            Log.d("ResponseVersion ", response.get("major").toString() + "." + response.get("minor").toString() + "." + response.get("build").toString() + "." + response.get("internal").toString()
                    + " HW Rev." + response.get("hardware").toString());
        }
        return response;
    }

    public static Map parseUnbindAck(byte[] bytes, Map response) {
        // The success string is set whatever the status byte says, and the status stays in
        // "success" from parseResponseBase. parsePinChanged, parseGeneralSaved,
        // parseAdvancedSaved, parseInitResponse and the three key acks follow the same pattern.
        if (bytes[0] == (byte) 0x7d) {
            Log.d("MCD RESPONSE", "7D processed");
        }
        response.put("successstring", "Monimoto Unbinded Successfully!");
        return response;
    }

    public static Map parsePinChanged(byte[] bytes, Map response) {
        if (bytes[0] == (byte) 0x7c) {
            Log.d("MCD RESPONSE", "7C processed");
        }
        response.put("successstring", "Pin Changed Successfully!");
        return response;
    }

    public static Map parseGeneralSaved(byte[] bytes, Map response) {
        if (bytes[0] == (byte) 0x7a) {
            Log.d("MCD RESPONSE", "7A processed");
        }
        response.put("successstring", "General Settings Successfully Saved!");
        return response;
    }

    public static Map parseAdvancedSaved(byte[] bytes, Map response) {
        if (bytes[0] == (byte) 0x7b) {
            Log.d("MCD RESPONSE", "7B processed");
        }
        response.put("successstring", "Advanced Settings Successfully Saved!");
        return response;
    }

    public static Map parseInitResponse(byte[] bytes, Map response) {
        if (bytes[0] == (byte) 0x70) {
            Log.d("MCD RESPONSE", "70 processed");

        }
        response.put("successstring", "Monimoto Initialized Successfully!");
        return response;
    }

    public static String bytesToText(byte[] bytes) {
        // Uses the platform default charset and keeps any padding, unlike bytesToTrimmedText.
        return new String(bytes);
    }

    public static String bytesToTrimmedText(byte[] bytes) {
        return new String(bytes).trim();
    }


    public static Map parseImei(byte[] bytes, Map response) {
        // The IMEI is all text from offset 2, decoded untrimmed.
        if (bytes[0] == (byte) 0xa3) {
            byte[] Imei = ByteUtils.copyFrom(bytes, 2);
            Log.d("MCD RESPONSE", "A3 IMEI: " + bytesToText(Imei));
            response.put("imei", bytesToText(Imei));
        }
        return response;
    }

    public static Map parseDfuResponse(byte[] bytes, Map response) {
        // Offset 2 is stored under the key "startbooloader"; readers must use that exact spelling.
        if ((bytes[0] == (byte) 0x89) && (bytes.length >= 3)) {
            Log.d("MCD RESPONSE", "DFU response");
            response.put("startbooloader", new Integer(bytes[2]));
        }
        return response;
    }

    public static Map parseAddKeyAck(byte[] bytes, Map response) {
        if (bytes[0] == (byte) 0x77) {
            Log.d("MCD RESPONSE", "77 processed");
        }
        response.put("successstring", "Added New Key Successfully!");
        return response;
    }

    public static Map parseEditKeyAck(byte[] bytes, Map response) {
        if (bytes[0] == (byte) 0x78) {
            Log.d("MCD RESPONSE", "78 processed");
        }
        response.put("successstring", "Key Edited Successfully!");
        return response;
    }

    public static Map parseDeleteKeyAck(byte[] bytes, Map response) {
        if (bytes[0] == (byte) 0x79) {
            Log.d("MCD RESPONSE", "79 processed");
        }
        response.put("successstring", "Key Deleted Successfully!");
        return response;
    }


    public static Map parseAdvancedSettings(byte[] bytes, Map response) {
        // Offsets 2..11 hold five big-endian 16-bit values. normalping is read unsigned and the
        // others signed, so ff ff gives 65535 for normalping and -1 for the rest. Offsets 12..14
        // are not read, and offset 15 is stored when present, else -1.
        if ((bytes[0] == (byte) 0x76) && (bytes.length >= 12)) {

            byte[] normalPing = ByteUtils.copyRange(bytes, 2, 4);
            response.put("normalping", new BigInteger(1, normalPing).intValue());

            byte[] stillPing = ByteUtils.copyRange(bytes, 4, 6);
            response.put("stillping", new BigInteger(stillPing).intValue());

            byte[] movingPing = ByteUtils.copyRange(bytes, 6, 8);
            response.put("movingping", new BigInteger(movingPing).intValue());

            byte[] startTime = ByteUtils.copyRange(bytes, 8, 10);
            response.put("starttime", new BigInteger(startTime).intValue());

            byte[] stopTime = ByteUtils.copyRange(bytes, 10, 12);
            response.put("stoptime", new BigInteger(stopTime).intValue());

            if (bytes.length > 15) {
                response.put("gpsonnormalping", new Integer(bytes[15]));
            } else {
                response.put("gpsonnormalping", -1);
            }
            response.put("successstring", "Received System Info!");
            Log.d("ResponseGetAdvInfo", response.get("normalping").toString() + " stillping:" + response.get("stillping").toString() + " movinging:" + response.get("movingping").toString());
        }
        return response;
    }

    /**
     * Always returns a new map with command, success and errorstring set. For fewer than two bytes
     * it reports command 0, success 255 and "empty response".
     */
    private static Map parseResponseBase(byte[] bytes) {
        Map response = new HashMap<>();

        if ((bytes == null) || (bytes.length < 2)) {
            response.put("command", new Integer(0));
            response.put("success", new Integer(255));
            response.put("errorstring", "empty response");
        } else {
            byte command = bytes[0];
            byte success = bytes[1];
            response.put("command", new Integer(command));
            // System info replies use 0x64 as success, reported as ackSuccess (100). Any other
            // status byte is reported as 0, with an empty errorstring.
            if (command == (byte) 0x71) {
                int mSuccess = (success == (byte) 0x64) ? ackSuccess : 0;
                response.put("success", new Integer(mSuccess));
                response.put("errorstring", "");
            } else {

                // Statuses 0..10 get their errorMessages text. Any other value, including negative
                // bytes such as 0xfd (-3), is stored as-is with an empty string.
                if ((success >= 0) && (success < errorMessages.length)) {
                    response.put("success", new Integer(success));
                    response.put("errorstring", errorMessages[success]);
                    Log.d("MCD RESPONSE", toHex(new byte[]{command}) + " - (" + String.valueOf(success) + ") " +
                            errorMessages[success]);
                } else {
                    response.put("success", new Integer(success));
                    response.put("errorstring", "");
                    Log.d("MCD RESPONSE", toHex(new byte[]{command}) + " - (" + String.valueOf(success) + ") UNKNOWN RESPONSE");
                }
            }
        }
        return response;
    }

    /**
     * Every builder ends here, so whether a frame is encrypted depends on the state of
     * secureChannel when the build method runs.
     */
    private static byte[] encodeCommand(byte[] bytes) {
        return secureChannel.encryptIfNeeded(bytes);
    }

    private static final char[] hexDigits =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two lowercase digits per byte, high nibble first: {0x7e, 0x0a} gives "7e0a". The 0xF0
     * mask and unsigned shift keep negative bytes within the 16-entry table.
     */
    public static final String toHex(byte[] buffer) {
        char[] chars = new char[2 * buffer.length];
        for (int i = 0; i < buffer.length; ++i) {
            chars[2 * i] = hexDigits[(buffer[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = hexDigits[buffer[i] & 0x0F];
        }
        return new String(chars);
    }


}
