/*
 * Gson serializer that writes a RingBuffer as a JSON array by iterating it, so the array follows
 * the buffer's iteration order. The context serializes each element by its runtime type.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a RingBuffer as a JSON array, oldest element first.
 */
class RingBufferSerializer implements JsonSerializer<RingBuffer<?>> {
    @Override
    public JsonElement serialize(RingBuffer<?> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray result = new JsonArray();
        for (Object element : src) {
            result.add(context.serialize(element));
        }
        return result;
    }
}
