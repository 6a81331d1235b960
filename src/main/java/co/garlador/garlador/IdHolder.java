package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Deserialized response that holds an id inside a "data" object.
 */
class IdHolder {
    @JsonName("data") @Nullable private Data data;

    @Nullable
    public String getId() {
        // Null when the response had no "data" object or no id inside it.
        return data != null ? data.id : null;
    }

    private static class Data {
        @JsonName("id")
        @Nullable
        String id;
    }
}
