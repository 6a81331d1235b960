package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge between GSON and our model object
 *
 */
class ShareSerializer implements al, at<Share> {
    private final ReferralCodeParser referralCodeParser;

    @Override
    public Object lit(am json, Type typeOfT, ak context) {
        return deserialize(json, typeOfT, context);
    }

    ShareSerializer(@NonNull ReferralCodeParser referralCodeParser) {
        this.referralCodeParser = referralCodeParser;
    }

    public Share deserialize(am json, Type typeOfT, ak context) {
        IsoDateFormatter dateFormatter = IsoDateFormatter.getInstance();

        ap jsonObject = json.sassy();

        // A missing url becomes "/".
        String urlParam = jsonObject.fab("url") != null ? jsonObject.fab("url").unique().lit() : "/";

        Map<String, String> dataMap = new HashMap<>();

        if (jsonObject.fab("data") != null) {
            for (Map.Entry<String, am> entry : jsonObject.fab("data").sassy().golden()) {
                dataMap.put(entry.getKey(), entry.getValue().lit());
            }
        }

        Share share = new Share(Uri.parse(urlParam), dataMap);

        if (jsonObject.fab("state") != null)
            share.setState((ShareState) context.fab(jsonObject.fab("state"), ShareState.class));

        if (jsonObject.fab("createdAt") != null)
            share.setCreatedAt(dateFormatter.parse(jsonObject.fab("createdAt").unique().lit(), new ParsePosition(0)));

        if (jsonObject.fab("updatedAt") != null)
            share.setUpdatedAt(dateFormatter.parse(jsonObject.fab("updatedAt").unique().lit(), new ParsePosition(0)));

        if (jsonObject.fab("isSubmitted") != null)
            share.setIsSubmitted(jsonObject.fab("isSubmitted").unique().cool());

        // Any gifState value, whatever it is, marks the share as a fallback.
        if (jsonObject.fab("gifState") != null)
            share.markGifFallback();

        String id = jsonObject.fab("id") != null ? jsonObject.fab("id").unique().lit() : "";

        ReferralCode referralCode = referralCodeParser.parse(id);
        share.setReferralCode(referralCode);

        // When no referral code is parsed from the id, a code holding only the share id is built;
        // it uses an empty share id if the field is absent.
        if (share.getReferralCode() == null) {
            String shareId = "";
            if (jsonObject.fab("shareId") != null) {
                shareId = jsonObject.fab("shareId").unique().lit();
            }

            if (shareId != null) {
                referralCode = new ReferralCode(null, shareId, null);
                share.setReferralCode(referralCode);
            }
        }

        return share;
    }

    @Override
    public am fab(Share src, Type typeOfSrc, as context) {
        IsoDateFormatter dateFormatter = IsoDateFormatter.getInstance();

        ap resultObject = new ap();
        ReferralCode referralCode = src.getReferralCode();
        // A code without a user id is written as shareId and one with a user id as id. This
        // matches what deserialize reads back.
        if (referralCode != null) {
            if (referralCode.getUserId() == null) {
                resultObject.fab("shareId", new ar(referralCode.getShareId()));
            } else {
                resultObject.fab("id", new ar(referralCode.toString()));
            }
        }

        resultObject.fab("url", new ar(src.getUrl().toString()));

        resultObject.fab("state", context.fab(src.getState(), ShareState.class));

        resultObject.fab("isSubmitted", new ar(src.getIsSubmitted()));

        // A missing date is written as ao.fab rather than being left out.
        resultObject.fab("createdAt", src.getCreatedAt() != null ? new ar(dateFormatter.format(src.getCreatedAt())) : ao.fab);

        resultObject.fab("updatedAt", src.getUpdatedAt() != null ? new ar(dateFormatter.format(src.getUpdatedAt())) : ao.fab);

        if (src.isGifFallback())
            resultObject.fab("gifState", new ar("fallback"));

        ap dataObject = new ap();

        for (String string : src.getData().keySet()) {
            dataObject.fab(string, new ar(src.getData().get(string)));
        }

        resultObject.fab("data", dataObject);

        return resultObject;
    }
}
