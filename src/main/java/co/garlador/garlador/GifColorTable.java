package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Color table type for the GIF encoder.
 */
@Keep
public enum GifColorTable {
    FIXED(0),
    DYNAMIC(1);

    /**
     * This numeric value is separate from the ordinal, so reordering the constants does not change
     * it.
     */
    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
