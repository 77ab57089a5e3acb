/*
 * Adds the signed bytes in an int and keeps the low eight bits, which equals an unsigned sum
 * modulo 256; an empty array gives 4.
 */
package lt.braverix.monimoto.crypto;

/**
 * One-byte checksum of a cipher block: the type byte and the data bytes added up on a seed of 4,
 * so that the single byte 0x70 gives 0x74 as BleCipher.selfTest expects.
 */
public class ChecksumCalc {

    public static byte checksum(byte[] bytes) {
        int sum = 4;
        for (byte b : bytes) {
            sum += b;
        }
        return (byte) sum;
    }
}
