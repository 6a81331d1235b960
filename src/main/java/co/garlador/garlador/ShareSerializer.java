/*
 * Converts Share objects to and from JSON for Gson. Deserializing builds the Share from "url" and
 * "data" through its constructor, which normalizes the URL and sets defaults, and then overwrites
 * state, dates, the submitted flag and the gif marker when they are present. Serializing writes
 * "id", the user id and share id joined by ReferralCode.toString, when a user id is known, and
 * otherwise only "shareId"; this is why deserializing checks "id" first and falls back to
 * "shareId". Dates are formatted and parsed with the IsoDateFormat for the current thread.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge between GSON and our model object
 *
 */
class ShareSerializer implements JsonDeserializer<Share>, JsonSerializer<Share> {
    private final ReferralCodeFactory referralCodeParser;

    ShareSerializer(@NonNull ReferralCodeFactory referralCodeParser) {
        this.referralCodeParser = referralCodeParser;
    }

    @Override
    public Share deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        IsoDateFormat dateFormatter = IsoDateFormat.forCurrentThread();

        JsonObject jsonObject = json.getAsJsonObject();

        // A missing url becomes "/", which the Share constructor keeps as the root path.
        String urlParam = jsonObject.get("url") != null ? jsonObject.get("url").getAsJsonPrimitive().getAsString() : "/";

        Map<String, String> dataMap = new HashMap<>();

        if (jsonObject.get("data") != null) {
            for (Map.Entry<String, JsonElement> entry : jsonObject.get("data").getAsJsonObject().entrySet()) {
                // Each value is read with getAsString, so data values are expected to be
                // primitives.
                dataMap.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        // The constructor sets state SENT and createdAt to now; these stay in place when the JSON
        // lacks those keys.
        Share share = new Share(Uri.parse(urlParam), dataMap);

        if (jsonObject.get("state") != null)
            share.setState(context.deserialize(jsonObject.get("state"), ShareState.class));

        // An explicit JSON null is skipped, so the constructor's createdAt is kept; the same check
        // leaves updatedAt null.
        if (jsonObject.get("createdAt") != null && !jsonObject.get("createdAt").isJsonNull())
            share.setCreatedAt(dateFormatter.parse(jsonObject.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));

        if (jsonObject.get("updatedAt") != null && !jsonObject.get("updatedAt").isJsonNull())
            share.setUpdatedAt(dateFormatter.parse(jsonObject.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));

        if (jsonObject.get("isSubmitted") != null)
            share.setIsSubmitted(jsonObject.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());

        // Any "gifState" value marks the fallback, since serialize only ever writes "fallback".
        if (jsonObject.get("gifState") != null)
            share.markGifFallback();

        // A missing id is passed to the parser as an empty string.
        String id = jsonObject.get("id") != null ? jsonObject.get("id").getAsJsonPrimitive().getAsString() : "";

        ReferralCode referralCode = referralCodeParser.parseReferralCode(id);
        share.setReferralCode(referralCode);

        // The fallback runs only when the id did not parse. For example, {"shareId":"abc"} gives
        // ReferralCode(null, "abc", null); without prefs, its user id stays null, so serialize
        // writes "shareId":"abc" again. With neither key present, the share gets a referral code
        // with an empty share id.
        if (share.getReferralCode() == null) {
            String shareId = "";
            if (jsonObject.get("shareId") != null) {
                shareId = jsonObject.get("shareId").getAsJsonPrimitive().getAsString();
            }

            if (shareId != null) {
                referralCode = new ReferralCode(null, shareId, null);
                share.setReferralCode(referralCode);
            }
        }

        return share;
    }

    @Override
    public JsonElement serialize(Share src, Type typeOfSrc, JsonSerializationContext context) {
        IsoDateFormat dateFormatter = IsoDateFormat.forCurrentThread();

        JsonObject resultObject = new JsonObject();
        ReferralCode referralCode = src.getReferralCode();
        if (referralCode != null) {
            // getUserId may read the id from shared preferences, so this choice can depend on
            // stored state.
            if (referralCode.getUserId() == null) {
                resultObject.add("shareId", new JsonPrimitive(referralCode.getShareId()));
            } else {
                resultObject.add("id", new JsonPrimitive(referralCode.toString()));
            }
        }

        resultObject.add("url", new JsonPrimitive(src.getUrl().toString()));

        resultObject.add("state", context.serialize(src.getState(), ShareState.class));

        resultObject.add("isSubmitted", new JsonPrimitive(src.getIsSubmitted()));

        // A missing date is written as JSON null rather than being left out.
        resultObject.add("createdAt", src.getCreatedAt() != null ? new JsonPrimitive(dateFormatter.format(src.getCreatedAt())) : JsonNull.INSTANCE);

        resultObject.add("updatedAt", src.getUpdatedAt() != null ? new JsonPrimitive(dateFormatter.format(src.getUpdatedAt())) : JsonNull.INSTANCE);

        if (src.isGifFallback())
            resultObject.add("gifState", new JsonPrimitive("fallback"));

        JsonObject dataObject = new JsonObject();

        // Each data value is written as a JSON string, matching how deserialize reads it back.
        for (String key : src.getData().keySet()) {
            dataObject.add(key, new JsonPrimitive(src.getData().get(key)));
        }

        resultObject.add("data", dataObject);

        return resultObject;
    }
}
