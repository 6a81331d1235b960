package co.garlador.garlador;

import java.util.Arrays;

/** A ByteString backed by the segments of a buffer. */
final class SegmentedByteString extends ByteString {

    /**
     * Backing arrays, one per segment. Several entries may share one array, and bytes are read
     * only from the ranges that directory gives.
     */
    final transient byte[][] segments;
    /**
     * The first segments.length entries are cumulative end offsets; the second half holds each
     * segment's start pos in its array. Segments of 3 bytes at pos 0 and 5 bytes at pos 2 give {3,
     * 8, 0, 2}.
     */
    final transient int[] directory;

    SegmentedByteString(Buffer2 buffer, int byteCount) {
        super(null);
        // byteCount may not exceed the buffer's size, so both walks below end before running past
        // the data.
        Bytes.checkOffsetAndCount(buffer.size, 0, byteCount);

        // Walk through the buffer to count how many segments we'll need.
        int offset = 0;
        int segmentCount = 0;
        // Stops once byteCount is covered, so the last segment may hold more bytes than are used.
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            // An empty segment would repeat a cumulative offset in the directory and confuse
            // segmentIndex.
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos"); // Empty segment.
            }
            offset += s.limit - s.pos;
            segmentCount++;
        }

        // Walk through the buffer again to assign segments and build the directory.
        segments = new byte[segmentCount][];
        directory = new int[segmentCount * 2];
        offset = 0;
        segmentCount = 0;
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            segments[segmentCount] = s.data;
            offset += s.limit - s.pos;
            // Clamps the final offset so the last directory entry equals byteCount and size()
            // stays exact.
            if (offset > byteCount) offset = byteCount;
            directory[segmentCount] = offset;
            directory[segments.length + segmentCount] = s.pos;
            // This string now refers to the segment's data array, so the segment is flagged as
            // shared.
            s.shared = true;
            segmentCount++;
        }
    }

    /**
     * Conversions first copy the bytes into one contiguous ByteString; each call copies again.
     */
    @Override public String utf8() {
        return byteString().utf8();
    }

    @Override public String base64() {
        return byteString().base64();
    }

    @Override public String hex() {
        return byteString().hex();
    }

    @Override public ByteString toAsciiLowercase() {
        return byteString().toAsciiLowercase();
    }

    @Override public ByteString substring(int beginIndex, int endIndex) {
        return byteString().substring(beginIndex, endIndex);
    }

    @Override public byte getByte(int pos) {
        // The last cumulative offset is the size, so pos must lie in [0, size).
        Bytes.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
        int s = segmentIndex(pos);
        // Logical offset where segment s starts; segment 0 starts at 0.
        int segmentOffset = (s == 0) ? 0 : directory[s - 1];
        int segmentPos = directory[segments.length + s];
        return segments[s][pos - segmentOffset + segmentPos];
    }

    /** Returns the index of the segment that contains {@code pos}. */
    private int segmentIndex(int pos) {
        // Search for the directory entry by the pos in the segment.
        int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
        // Searches for pos + 1 among cumulative ends. With ends {3, 8}, pos 2 finds 3 at index 0,
        // and pos 3 misses 4, whose insertion point 1 is the segment.
        return i >= 0 ? i : ~i;
    }

    @Override public int size() {
        return directory[segments.length - 1];
    }

    @Override public byte[] toByteArray() {
        byte[] result = new byte[directory[segments.length - 1]];
        int cursor = 0;
        int segmentCount = segments.length;
        // cursor2 trails one entry behind, holding the previous segment's end, so segmentSize -
        // cursor2 is this segment's byte count: 8 - 3 = 5.
        for (int i = 0, cursor2 = 0; i < segmentCount; cursor2 = directory[i], i++) {
            int segment = segmentCount + i;
            int segmentPos = directory[segment];
            int segmentSize = directory[i];

            System.arraycopy(segments[i], segmentPos, result, cursor, segmentSize - cursor2);

            cursor = segmentSize;
        }

        return result;
    }

    /**
     * Appends one Segment per directory entry to the buffer's circular list, each spanning only
     * this string's bytes in that array.
     */
    @Override void write(Buffer2 buffer) {
        int segmentCount = segments.length;
        int segment2 = 0;
        for (int i = 0; i < segmentCount; segment2 = directory[i], i++) {
            int segment = segmentCount + i;
            int segmentPos = directory[segment];
            int segmentSize = directory[i];

            Segment segmentSegment = new Segment(segments[i], segmentPos, segmentPos + segmentSize - segment2);

            // An empty buffer gets a one-element ring whose next and prev point to itself.
            if (buffer.head == null) {
                segmentSegment.next = segmentSegment.prev = segmentSegment;
                buffer.head = segmentSegment;
            } else {
                buffer.head.prev.push(segmentSegment);
            }
        }
        // segment2 ends as the last cumulative offset, which is this string's size.
        buffer.size = buffer.size + segment2;
    }

    @Override public boolean rangeEquals(int offset, ByteString other,
                                         int otherOffset, int byteCount) {
        // Out-of-range offsets return false instead of throwing.
        if (offset < 0 || offset > size() - byteCount) return false;

        for (int s = segmentIndex(offset); byteCount > 0; s++) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            // This reduces to directory[s] - offset, the bytes left in segment s from offset,
            // capped by byteCount.
            int segmentSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
            // Converts the logical offset into an index within the segment's array.
            int segmentPos = offset - segmentOffset + directory[segments.length + s];

            if (!other.rangeEquals(otherOffset, segments[s]
                    ,segmentPos, segmentSize)) {
                return false;
            }

            offset += segmentSize;
            otherOffset += segmentSize;
            byteCount -= segmentSize;
        }
        return true;
    }

    @Override public boolean rangeEquals(
            int offset, byte[] other, int otherOffset, int byteCount) {
        // Both ranges are checked here because Bytes.rangeEquals does no bounds checks.
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }

        for (int s = segmentIndex(offset); byteCount > 0; s++) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            int segmentSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
            int segmentPos = offset - segmentOffset + directory[segments.length + s];

            if (!Bytes.rangeEquals(segments[s]
                    , segmentPos, other, otherOffset, segmentSize)) {
                return false;
            }

            offset += segmentSize;
            otherOffset += segmentSize;
            byteCount -= segmentSize;
        }
        return true;
    }

    /**
     * Copies every segment into a fresh array on each call.
     */
    private ByteString byteString() {
        return new ByteString(toByteArray());
    }

    @Override public boolean equals(Object o) {
        return o == this
                || o instanceof ByteString
                && ((ByteString) o).size() == size()
                && rangeEquals(0, (ByteString) o, 0, size());
    }

    @Override public int hashCode() {
        // Zero means not yet computed, so contents that hash to 0 are rehashed on every call.
        int result = hash;
        if (result != 0) return result;

        // Same formula as Arrays.hashCode over the bytes: start at 1, then 31 * result + b.
        result = 1;
        int segmentCount = segments.length;
        for (int i = 0, segment2 = 0; i < segmentCount; segment2 = directory[i], i++) {
            byte[] segment = segments[i];
            int segmentPos = directory[segmentCount + i];
            int segmentSize = directory[i];

            for (int j = segmentPos, limit = segmentPos + segmentSize - segment2; j < limit; j++) {
                result = 31 * result + segment[j];
            }
        }
        hash = result;
        return result;
    }

    @Override public String toString() {
        return byteString().toString();
    }
    
}
