/*
 * Base for strategies that decide which captured frame files a recording keeps, selected by the
 * names latest, highlight or timelapse. create and Deserializer map a name to a subclass, and any
 * other name gives a TimelapseBuffer. Subclasses receive frames through onFrame and report their
 * files, priority and a string state map. Serializer stores that map under "data" beside the name,
 * so that Deserializer, given a Context, can rebuild an equal strategy.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public abstract class OverflowStrategy {
    @Keep
    public static final String LATEST = "latest";
    @Keep
    public static final String HIGHLIGHT = "highlight";
    @Keep
    public static final String TIMELAPSE = "timelapse";

    /**
     * Transient so Gson skips it; Deserializer supplies a Context when it rebuilds a strategy.
     */
    protected final transient Context context;

    protected OverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * Matching is exact and case-sensitive, so "Latest" or an unknown name both yield a
     * TimelapseBuffer, and a null name throws NullPointerException.
     */
    static OverflowStrategy create(Context context, String name) {
        if (name.equals(LATEST)) {
            return new LatestStrategy(context);
        } else if (name.equals(HIGHLIGHT)) {
            return new HighlightStrategy(context);
        }

        return new TimelapseBuffer(context);
    }

    /**
     * The base version only logs a warning with this strategy's name and ignores the score.
     */
    void registerScoreChange(int score) {
        Logger.warn("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", this.getName());
    }

    /**
     * Accepts every config by default, whatever forceAdd is.
     */
    boolean accepts(CaptureConfig config, boolean forceAdd) {
        return true;
    }

    abstract void configure(CaptureConfig config);

    /**
     * @param frame     The newly captured frame.
     * @param recordingId The id of the recording the frame belongs to.
     */
    abstract void onFrame(Frame frame, String recordingId);

    /**
     * @return The list of frame files held by the overflow strategy.
     */
    abstract List<File> getFiles();

    abstract int getPriority();

    /**
     * @return The properties stored together with the strategy's name when serialized.
     */
    abstract Map<String, String> getState();

    abstract String getName();

    static class Serializer implements JsonSerializer<OverflowStrategy> {
        @Override
        public JsonElement serialize(OverflowStrategy src, Type typeOfSrc, JsonSerializationContext context) {
            // Produces, for example, {"name":"latest","data":{"k":"v"}}; every state value is
            // written as a JSON string.
            JsonObject object = new JsonObject();
            object.addProperty("name", src.getName());
            JsonObject data = new JsonObject();
            for (Map.Entry<String, String> entry : src.getState().entrySet()) {
                data.addProperty(entry.getKey(), entry.getValue());
            }
            object.add("data", data);
            return object;
        }
    }

    static class Deserializer implements JsonDeserializer<OverflowStrategy> {

        private final Context context;

        public Deserializer(Context context) {
            this.context = context;
        }

        @Override
        public OverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jsonContext) {
            JsonObject object = json.getAsJsonObject();
            String name = object.get("name").getAsString();

            JsonObject dataObject = object.getAsJsonObject("data");
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the Map<String, String> type that erasure
            // would otherwise drop, so Gson builds a string map.
            Type stringMapType = new TypeToken<Map<String, String>>() {

            }.getType();
            Map<String, String> properties = gson.fromJson(dataObject, stringMapType);

            if (name.equals(LATEST)) {
                LatestStrategy latest = new LatestStrategy(context);
                // A latest strategy restores through fromProperties, while the other two use
                // restoreState.
                latest.fromProperties(properties);
                return latest;
            } else if (name.equals(HIGHLIGHT)) {
                HighlightStrategy highlight = new HighlightStrategy(context);
                highlight.restoreState(properties);
                return highlight;
            }

            // Any name other than latest or highlight, including one not known here, is restored
            // as a timelapse buffer.
            TimelapseBuffer timelapse = new TimelapseBuffer(context);
            timelapse.restoreState(properties);
            return timelapse;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs the same runtime class and the same name, so two instances of one
        // subclass are equal whatever their state.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        OverflowStrategy strategy = (OverflowStrategy) obj;
        return this.getName().equals(strategy.getName());
    }
}
