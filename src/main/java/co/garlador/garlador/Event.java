package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Class for holding events */
public class Event implements Serializable {
    /**
     * Kept public and final so the name survives shrinking and the type never changes after
     * construction.
     */
    @SerializedName(value = "type")
    @Keep
    @NonNull
    public final EventType type;

    @SerializedName(value = "data")
    private final Map<String, Object> data;

    @SerializedName(value = "isFirstSession")
    private final boolean firstSession;

    @SerializedName(value = "createdAt")
    private Date createdAt;

    @SerializedName(value = "share")
    private Share share;

    /**
     * @param type Type of event to create
     * @param firstSession true if this is the first session of this app install
     * @param link the link this event refers to, and the referral code, if any
     */
    Event(@NonNull EventType type, boolean firstSession, @NonNull ResolvedLink link) {
        this.type = type;
        this.firstSession = firstSession;
        // Every getter reads from this map, so the keys put here must match the keys the getters
        // look up.
        this.data = new HashMap<>();

        data.put("url", link.url);
        data.put("referralCode", link.referralCode);
    }

    /**
     * Parses a link Uri into an API compatible link string
     *
     * @param uri  Uri to parse
     * @param referralCodeFactory  parses the referral code from the _m parameter
     *
     * @return the link without the _m parameter, and the referral code parsed from it
     */
    @NonNull
    static ResolvedLink parseLink(@NonNull Uri uri, @NonNull ReferralCodeFactory referralCodeFactory) {
        StringBuilder url = new StringBuilder();
        String scheme = uri.getScheme();

        // If we have the HTTPS scheme prefix, ignore the first path segment
        int firstSegmentIndex = (scheme != null && scheme.equals("https")) ? 1 : 0;
        List<String> pathSegments = uri.getPathSegments();
        // When no segments remain after skipping, the url becomes "/", so the result always starts
        // with a slash.
        if (pathSegments.size() == firstSegmentIndex) {
            url.append("/");
        }
        for (int i = firstSegmentIndex; i < pathSegments.size(); i++) {
            url.append("/").append(pathSegments.get(i));
        }
        if (uri.getQuery() != null) {
            url.append("?").append(uri.getQuery());
        }
        if (uri.getFragment() != null) {
            url.append("#").append(uri.getFragment());
        }

        // Only the first _m match is removed. Example: query "_m=abc&y=1" gives "?_m=abc&y=1",
        // then "&y=1", then "?y=1".
        String urlString = url.toString()
                // Remove the _m query parameter
                .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                // If _m was the first parameter, turn the next '&' into '?'
                .replaceFirst("^([^?]*)&", "$1?");

        // Read from the original uri, not the cleaned string. It is null when the link has no _m
        // parameter.
        String referralCodeString = uri.getQueryParameter("_m");

        return new ResolvedLink(urlString, referralCodeFactory.parseReferralCode(referralCodeString));
    }

    /**
     * Get the Share connected with this Event, if any.
     *
     * @return {@link Share} instance, if any
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Get the opaque data object associated with this event
     *
     * @return associated data
     */
    @Keep
    @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Get the id of the receiver, where relevant.
     *
     * @return {@link String} id, if any
     */
    @Keep
    @Nullable
    public String getReceiverUserId() {
        // Casts to String, so a value of another type under this key throws ClassCastException.
        return (String) getData().get("receiverUserId");
    }

    /**
     * Get the id of the sender, where relevant.
     *
     * @return {@link String} id, if any
     */
    @Keep
    @Nullable
    public String getSenderUserId() {
        return (String) getData().get("senderUserId");
    }

    /**
     * The link this event was about, as a ReferralCode instance.
     *
     * @return ReferralCode from the link received by the user
     */
    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        // Casts to ReferralCode, so a value of another type under this key throws
        // ClassCastException.
        return (ReferralCode) getData().get("referralCode");
    }

    /**
     * The link this event was about, as a String, without the _m parameter.
     * Returns "/" if no url is set.
     *
     * @return String clean url
     */
    @Keep
    @NonNull
    public String getUrl() {
        String url = (String) getData().get("url");
        return url != null ? url : "/";
    }

    /**
     * True if this is the first session on this app install.
     * Always false for LINK_CLICKED events.
     *
     * @return true if first session, false if not
     */
    @Keep
    public boolean isFirstSession() {
        if (type == EventType.LINK_CLICKED) {
            Logger.warn("Event.isFirstSession() is always false for LINK_CLICKED events, this is only useful for SENT_SHARE_OPENED/RECEIVED_SHARE_OPENED");
            return false;
        }
        return firstSession;
    }

    /**
     * Get the time and date when this event was created, if available.
     *
     * @return A Date object, if available
     */
    @Keep
    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }

    /**
     * Pairs the cleaned url with the referral code parsed from its _m parameter. The code may be
     * null.
     */
    static class ResolvedLink {

        final String url;

        final ReferralCode referralCode;

        ResolvedLink(@NonNull String url, @Nullable ReferralCode referralCode) {
            this.url = url;
            this.referralCode = referralCode;
        }
    }
}
