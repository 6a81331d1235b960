package co.garlador.garlador;

/** A run of bytes in a Buffer2, linked with the buffer's other segments in a circular list. */
final class Segment {
    /** Bytes in one segment that the buffer allocates itself. */
    static final int SIZE = 8192;

    final byte[] data;
    /** The next byte to read. */
    int pos;
    /** The first byte free for writing. */
    int limit;
    /** True when a ByteString also refers to data. */
    boolean shared;
    /** True when this segment allocated data and may append to it. */
    final boolean owner;
    Segment next;
    Segment prev;

    Segment() {
        this.data = new byte[SIZE];
        this.owner = true;
    }

    /** A read-only segment over bytes that belong to someone else. */
    Segment(byte[] data, int pos, int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = true;
        this.owner = false;
    }

    /** Inserts segment after this one in the list and returns it. */
    Segment push(Segment segment) {
        segment.prev = this;
        segment.next = next;
        next.prev = segment;
        next = segment;
        return segment;
    }
}
