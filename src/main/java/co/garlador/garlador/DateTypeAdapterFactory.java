/*
 * Makes Gson write java.util.Date values as strings formatted by IsoDateFormat and read such
 * strings back, with JSON null mapping to a null Date in both directions. Gson asks the factory
 * for an adapter per type, and the factory only answers for Date.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so other adapters are
        // tried; the exact class comparison also excludes Date subclasses.
        if (type.getRawType() != Date.class) {
            return null;
        }

        // The cast holds because this point is only reached when T is Date.
        return (TypeAdapter<T>) new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                writeDate(out, value);
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                return readDate(in);
            }

            public void writeDate(JsonWriter out, Date date) throws IOException {
                if (date != null) {
                    out.value(IsoDateFormat.forCurrentThread().formatIsoDate(date));
                } else {
                    out.nullValue();
                }
            }

            public Date readDate(JsonReader in) throws IOException {
                // A date written as JSON null reads back as null.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // Parsing starts at index 0 of the JSON string.
                return IsoDateFormat.forCurrentThread().parse(in.nextString(), new ParsePosition(0));
            }
        };
    }
}
