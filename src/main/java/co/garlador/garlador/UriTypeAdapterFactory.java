/*
 * Gson type adapter factory that handles only android.net.Uri. It returns null for every other
 * type, so Gson uses its other adapters for them. A Uri is written as its string form, or as JSON
 * null when absent, and read back by parsing the string with Uri.parse.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Type adapter factory for serializing and deserializing Uris.
 *
 */
class UriTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Compares the declared raw type exactly, so only values declared as Uri use this adapter.
        if (rawType != Uri.class) {
            return null;
        }

        return (TypeAdapter<T>) new TypeAdapter<Uri>() {
            @Override
            public void write(JsonWriter out, Uri value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.toString());
                }
            }

            @Override
            public Uri read(JsonReader in) throws IOException {
                // Reads the next token as a string, so a Uri value is expected to be stored as a
                // JSON string.
                return Uri.parse(in.nextString());
            }
        };
    }
}
