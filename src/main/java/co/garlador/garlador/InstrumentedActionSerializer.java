/*
 * Gson serializer that writes an InstrumentationRecord as a JSON object. The duration comes from
 * durationMs() in milliseconds, in place of the raw nanoTime start and end values.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Writes a finished InstrumentationRecord as {"name", "durationMs", "attributes"}.
 */
class InstrumentedActionSerializer implements JsonSerializer<InstrumentationRecord> {
    @Override
    public JsonElement serialize(InstrumentationRecord src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("name", new JsonPrimitive(src.name));
        result.add("durationMs", new JsonPrimitive(src.durationMs()));

        JsonObject attributes = new JsonObject();
        for (Map.Entry<String, Object> entry : src.attributes.entrySet()) {
            // Each value goes back through the Gson context, so Gson writes it with the adapter it
            // has for the value's runtime type, nested objects included.
            attributes.add(entry.getKey(), context.serialize(entry.getValue()));
        }
        result.add("attributes", attributes);
        return result;
    }
}
