package co.garlador.garlador;

import java.io.OutputStream;

/** A growable byte buffer made of segments. */
final class Buffer2 {
    /** First segment of the circular list, or null when the buffer has never held bytes. */
    Segment head;
    long size;

    /** An OutputStream that appends to this buffer. */
    OutputStream outputStream() {
        return new OutputStream() {
            @Override public void write(int b) {
                Segment tail = writableSegment();
                tail.data[tail.limit++] = (byte) b;
                size++;
            }

            @Override public void write(byte[] source, int offset, int byteCount) {
                Bytes.checkOffsetAndCount(source.length, offset, byteCount);
                while (byteCount > 0) {
                    Segment tail = writableSegment();
                    int toCopy = Math.min(byteCount, Segment.SIZE - tail.limit);
                    System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
                    tail.limit += toCopy;
                    offset += toCopy;
                    byteCount -= toCopy;
                    size += toCopy;
                }
            }
        };
    }

    /** The buffer's bytes as a ByteString sharing its segments. */
    ByteString snapshot() {
        if (size == 0) return new ByteString(new byte[0]);
        return new SegmentedByteString(this, (int) size);
    }

    /** Returns a tail segment with room for at least one byte, adding one when needed. */
    private Segment writableSegment() {
        if (head == null) {
            head = new Segment();
            head.next = head.prev = head;
            return head;
        }
        Segment tail = head.prev;
        if (!tail.owner || tail.limit == Segment.SIZE) {
            tail = tail.push(new Segment());
        }
        return tail;
    }
}
