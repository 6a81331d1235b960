/*
 * A fixed-capacity FIFO ring where adding to a full buffer overwrites the oldest element. head
 * indexes the oldest element, tail the next slot to write, and iteration runs from oldest to
 * newest.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class RingBuffer<T> implements Iterable<T> {
    private final T[] buffer;
    private int size = 0;
    private int head = 0;
    private int tail = 0;

    RingBuffer(int capacity) {
        buffer  = (T[]) new Object[capacity];
    }

    boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public void add(T x) {
        buffer[tail] = x;
        tail = (tail + 1) % buffer.length;
        // When the buffer is full, the write has just replaced the element at head, so head
        // advances. With capacity 3, adding a, b, c, d leaves d, b, c in the array, head at 1, and
        // iteration yields b, c, d.
        if (size == buffer.length) {
            head = (head + 1) % buffer.length;
        }
        size = Math.min(size + 1, buffer.length);
    }

    T removeFirst() {
        if (isEmpty()) throw new RuntimeException("Ring buffer underflow");
        T x = buffer[head];
        buffer[head] = null;
        size--;
        head = (head + 1) % buffer.length;
        return x;
    }

    public Iterator<T> iterator()  {
        return new RingBufferIterator();
    }

    private class RingBufferIterator implements Iterator<T> {
        private int i = 0;
        /**
         * The iterator reads the live size and head, so adding or removing elements during
         * iteration changes what it returns.
         */
        public boolean hasNext()  { return i < size;                               }
        public void remove()      { throw new UnsupportedOperationException();  }

        public T next() {
            if (!hasNext()) throw new NoSuchElementException();
            T x = buffer[(head + i) % buffer.length];
            i++;
            return x;
        }
    }
}
