/*
 * Checks how MonimotoMessages builds frames and decodes replies, both on a plain channel and on
 * the AES secure channel. The channel is a static shared by every test, so the After method sets
 * it back to plain with an empty IV. Replies are checked through the map that decodeResponse
 * returns, keyed by field names such as success, batery and gsmlevel. Encrypted frames keep the
 * type byte in clear and carry one 16-byte block after it.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lt.braverix.monimoto.crypto.BleCipher;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Both are 16 bytes; the last test shows that an IV of another length leaves the channel
     * plain.
     */
    private static final byte[] IV = MonimotoMessages.hexToBytes("000102030405060708090a0b0c0d0e0f");
    private static final byte[] KEY = MonimotoMessages.hexToBytes("00112233445566778899aabbccddeeff");

    @After
    public void plainChannel() {
        // An empty IV returns the channel to plain mode, so the tests do not depend on the order
        // they run in.
        MonimotoMessages.secureChannel.setupKeys(new byte[]{}, null);
    }

    /** A reply as the device sends it: command, status, fields. */
    private static byte[] systemInfoReply() {
        // The status byte 0x64 decodes as success 100, and the battery 87, the GSM level 3 and the
        // operator name follow it.
        return new byte[]{0x71, 0x64, 87, 3, 'T', 'e', 'l', 'e'};
    }

    @Test
    public void plainFramesPassUnchangedAndRepliesParseIntoFields() {
        assertArrayEquals(new byte[]{(byte) 0x82, 1}, MonimotoMessages.buildGetStatusSemaphore((byte) 1));
        // Each PIN goes out as a big-endian 16-bit number after the command and a length byte:
        // 1234 is 0x04d2 and 5678 is 0x162e.
        assertArrayEquals(new byte[]{0x7c, 0x04, (byte) 0xd2, 0x16, 0x2e}, MonimotoMessages.buildNewPin("1234", "5678"));

        Map reply = MonimotoMessages.decodeResponse(systemInfoReply());
        assertEquals(0x71, reply.get("command"));
        assertEquals(100, reply.get("success"));
        assertEquals(1, reply.get("state"));
        assertEquals(87, reply.get("batery"));
        assertEquals(3, reply.get("gsmlevel"));
        assertEquals("Tele", reply.get("operatorname"));
    }

    @Test
    public void aesFramesRoundTripWithTheTypeByteInClear() {
        MonimotoMessages.secureChannel.setupKeys(IV, KEY);
        assertEquals(BleCipher.CipherMode.aes, MonimotoMessages.secureChannel.getMode());

        byte[] frame = MonimotoMessages.buildGetStatusSemaphore((byte) 1);
        // The type byte plus one AES block gives 17 bytes, so the two-byte body is filled out to a
        // whole block.
        assertEquals(17, frame.length);
        assertEquals((byte) 0x82, frame[0]);
        byte[] back = MonimotoMessages.secureChannel.decrypt(frame);
        // Only the first two decrypted bytes are compared, because the rest of the block is filler
        // and checksum.
        assertArrayEquals(new byte[]{(byte) 0x82, 1}, Arrays.copyOf(back, 2));

        byte[] plain = systemInfoReply();
        byte[] sealed = MonimotoMessages.secureChannel.encrypt(plain[0], Arrays.copyOfRange(plain, 1, plain.length));
        // The status byte changes once sealed, which shows the body is encrypted while byte 0 is
        // not.
        assertNotEquals(plain[1], sealed[1]);
        Map reply = MonimotoMessages.decodeResponse(sealed);
        assertEquals(100, reply.get("success"));
        assertEquals(87, reply.get("batery"));
        assertEquals(3, reply.get("gsmlevel"));
    }

    @Test
    public void aBlockWithAWrongChecksumIsRefused() {
        MonimotoMessages.secureChannel.setupKeys(IV, KEY);
        byte[] block = new byte[16];
        // The last byte is set one above the checksum of a zeroed block, so the block decrypts but
        // fails the check.
        block[15] = (byte) (lt.braverix.monimoto.crypto.ChecksumCalc.checksum(new byte[16]) + 1);
        byte[] sealed = new byte[17];
        sealed[0] = (byte) 0x85;
        System.arraycopy(BleCipher.aesTransform(javax.crypto.Cipher.ENCRYPT_MODE, block, KEY, IV), 0, sealed, 1, 16);
        Map reply = MonimotoMessages.decodeResponse(sealed);
        // decodeResponse reports a block that fails the check with success 17.
        assertEquals(17, reply.get("success"));
    }

    @Test
    public void theStopTimeIsTheTwoBytesAfterTheStartTime() {
        // The start time 30 is 0x001e at bytes 8 and 9, and the stop time 300 is 0x012c at bytes
        // 10 and 11.
        Map settings = MonimotoMessages.decodeResponse(new byte[]{0x76, 0, 0x02, 0x58, 0x0e, 0x10, 0, 0x3c, 0, 0x1e, 0x01, 0x2c, 0, 0x0a, 2, 1});
        assertEquals(30, settings.get("starttime"));
        assertEquals(300, settings.get("stoptime"));
        assertEquals(1, settings.get("gpsonnormalping"));
    }

    @Test
    public void statusBytesMapToTheErrorTable() {
        Map reply = MonimotoMessages.decodeResponse(new byte[]{0x7c, 6});
        assertEquals(6, reply.get("success"));
        assertEquals("invalid pin", reply.get("errorstring"));
        // A frame holding only the command byte has no status and decodes to the empty-response
        // error.
        assertEquals("empty response", MonimotoMessages.decodeResponse(new byte[]{0x7c}).get("errorstring"));
    }

    @Test
    public void anIvOfAnotherLengthLeavesTheChannelPlain() {
        // An 8-byte IV is refused, so the mode stays empty and a frame is just its type byte.
        MonimotoMessages.secureChannel.setupKeys(new byte[8], KEY);
        assertEquals(BleCipher.CipherMode.empty, MonimotoMessages.secureChannel.getMode());
        assertArrayEquals(new byte[]{(byte) 0x85}, MonimotoMessages.buildGetProxy());
    }
}
