/*
 * Static helpers for byte work: comparing two array ranges, checking an offset and count against a
 * size, reversing the byte order of short and int values, and rethrowing any Throwable without
 * declaring it.
 */
package co.garlador.garlador;

import java.nio.charset.Charset;

/** Junk drawer of utility methods. */
final class Bytes {
    /** Returns true if two ranges of the byte array contain the same bytes. */
    public static boolean rangeEquals(
            byte[] segment, int segmentPos, byte[] bytes, int bytesPos, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            if (segment[i + segmentPos] != bytes[i + bytesPos]) return false;
        }
        return true;
    }

    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // An OR of two values is negative when either one is negative. Writing the test as size -
        // offset < byteCount avoids the sum offset + byteCount, which could overflow. For example,
        // size 10, offset 4 and byteCount 7 fail because 6 < 7.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static short reverseBytesShort(short s) {
        int i = (int) s & 0xffff;
        int reversed = (i & 0xff00) >>> 8
                | (i &   0x00ff) << 8;
        return (short) reversed;
    }

    public static int reverseBytesInt(int i) {
        return (i & 0xff000000) >>> 24
                | (i &   0x00ff0000) >>>  8
                | (i &     0x0000ff00) <<  8
                | (i &       0x000000ff) << 24;
    }
    
    public static void sneakyRethrow(Throwable t) {
        Bytes.<Error>throwUnchecked(t);
    }

    /**
     * The cast to T is unchecked and erased. With T bound to Error the compiler accepts the throw,
     * so a checked exception propagates unchanged.
     */
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
