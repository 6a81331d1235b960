package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * One captured image: width x height pixels, four bytes (RGBA) each.
 */
class Frame {
    final int width;
    final int height;
    /**
     * Not final, because setPixels swaps in another array. The array's length is not checked
     * against width and height.
     */
    private byte[] data;

    /**
     * Allocates an empty frame of the given size, e.g. 480x270 takes 518,400 bytes.
     */
    Frame(int width, int height) {
        this(new byte[width * height * 4], width, height);
    }

    /**
     * The array is kept as given, not copied.
     */
    Frame(@NonNull byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * The pixel bytes. Captures write into this array, and it is what gets saved.
     */
    @NonNull
    byte[] getData() {
        return data;
    }

    /**
     * Takes the given array as the frame's pixels; it is kept, not copied.
     */
    void setPixels(@NonNull byte[] pixels) {
        this.data = pixels;
    }
}
