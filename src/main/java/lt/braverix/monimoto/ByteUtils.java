/*
 * Copies byte ranges with an exclusive end: copyRange on {1,2,3,4} from 1 to 3 gives {2,3}, and
 * copyFrom returns the tail from start. An end below start makes new byte[] throw
 * NegativeArraySizeException.
 */
package lt.braverix.monimoto;

public class ByteUtils {
    public static void copyBytes(byte[] source, int start, int end, byte[] destination, int startIndex) {
        int length = end - start;
        System.arraycopy(source, start, destination, startIndex, length);
    }

    public static byte[] copyFrom(byte[] source, int start) {
        return copyRange(source, start, source.length);
    }

    public static byte[] copyRange(byte[] source, int start, int end) {
        int length = end - start;
        byte[] result = new byte[length];
        copyBytes(source, start, end, result, 0);
        return result;
    }
}
