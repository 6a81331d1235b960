package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.util.Arrays;
import java.util.Locale;

/** An immutable sequence of bytes. SegmentedByteString shares a buffer's segments instead. */
class ByteString {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** Null in SegmentedByteString, which overrides every member that reads it. */
    final byte[] data;
    /** Cached hashCode; 0 means not computed yet. */
    transient int hash;

    ByteString(byte[] data) {
        this.data = data;
    }

    public String utf8() {
        return new String(data, Bytes.UTF8);
    }

    public String base64() {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public String hex() {
        char[] result = new char[data.length * 2];
        int c = 0;
        for (byte b : data) {
            result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
            result[c++] = HEX_DIGITS[b & 0xf];
        }
        return new String(result);
    }

    /** Returns this string with A-Z turned into a-z; other bytes are kept. */
    public ByteString toAsciiLowercase() {
        byte[] lowercase = data.clone();
        for (int i = 0; i < lowercase.length; i++) {
            byte c = lowercase[i];
            if (c >= 'A' && c <= 'Z') lowercase[i] = (byte) (c - ('A' - 'a'));
        }
        return new ByteString(lowercase);
    }

    public ByteString substring(int beginIndex, int endIndex) {
        Bytes.checkOffsetAndCount(data.length, beginIndex, endIndex - beginIndex);
        return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
    }

    public byte getByte(int pos) {
        return data[pos];
    }

    public int size() {
        return data.length;
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    /** Appends this string's bytes to the buffer as one segment sharing the array. */
    void write(Buffer2 buffer) {
        Segment segment = new Segment(data, 0, data.length);
        if (buffer.head == null) {
            segment.next = segment.prev = segment;
            buffer.head = segment;
        } else {
            buffer.head.prev.push(segment);
        }
        buffer.size += data.length;
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        return other.rangeEquals(otherOffset, data, offset, byteCount);
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        return offset >= 0 && offset <= data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Bytes.rangeEquals(data, offset, other, otherOffset, byteCount);
    }

    @Override public boolean equals(Object o) {
        return o == this
                || o instanceof ByteString
                && ((ByteString) o).size() == data.length
                && ((ByteString) o).rangeEquals(0, data, 0, data.length);
    }

    @Override public int hashCode() {
        int result = hash;
        return result != 0 ? result : (hash = Arrays.hashCode(data));
    }

    @NonNull
    @Override public String toString() {
        return String.format(Locale.ENGLISH, "[size=%d hex=%s]", data.length, hex());
    }
}
