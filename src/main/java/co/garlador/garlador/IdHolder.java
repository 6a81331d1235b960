package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Deserialized response that holds an id inside a "data" object.
 */
class IdHolder {
    @SerializedName("data") @Nullable private Data data;

    @Nullable
    public String getId() {
        // Null when the response had no "data" object or no id inside it.
        return data != null ? data.id : null;
    }

    private static class Data {
        @SerializedName("id")
        @Nullable
        String id;
    }
}
