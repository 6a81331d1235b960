package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Share Model used as input and output when sharing. Contains both the data entered as well as the share state.
 */
@SuppressWarnings("unused")
public class Share {
    @SerializedName("isSubmitted") private Boolean isSubmitted = false;
    @SerializedName("id") private ReferralCode referralCode;
    @SerializedName("state") private ShareState state;
    @SerializedName("createdAt") private Date createdAt;
    @SerializedName("updatedAt") private Date updatedAt;
    @SerializedName("data") private Map<String, String> data;
    @SerializedName("url") private Uri url;
    @SerializedName("gifState") private String gifState;

    Share(@Nullable Uri url,
          @Nullable Map<String, String> data) {
        final long started = System.nanoTime();
        // Any runtime failure is logged rather than thrown, which can leave fields such as url
        // unset.
        try {
            this.referralCode = null;
            this.state = ShareState.SENT;
            this.createdAt = GarladorUtils.now();
            // A null map is replaced by an empty one, so getData never returns null for shares
            // built here.
            this.data = data == null ? new HashMap<String, String>() : data;

            normalizeUrl(url);

            Logger.logTiming("new Share()", started);
        } catch (RuntimeException t) {
            Logger.reportException(t);
        }
    }

    /**
     * The rich referral code associated with a share.
     * This includes the user id and an optional share id.
     *
     * @return The referral code, or null if none is set.
     */
    @Keep @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    void setReferralCode(@Nullable ReferralCode referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * @return The unique id for the share. Is the same as {@link #getReferralCode()}<code>.</code>{@link ReferralCode#getShareId()}.
     */
    @Keep @NonNull
    public String getShareId() {
      return referralCode == null ? "" : referralCode.getShareId();
    }

    /**
     * @return The state of the share.
     */
    @Keep @NonNull
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    /**
     * @return The time when this share was initially created.
     */
    @Keep @NonNull
    public Date getCreatedAt() {
        return this.createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return The last time this share was updated, or {@code null} if it hasn't been updated.
     */
    @Keep @Nullable
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The map with data passed into a share.
     *
     * @return the data map sent by the sender. Defaults to an empty map if no data was sent.
     */
    @Keep @NonNull
    public Map<String, String> getData() {
        return data;
    }

    /**
     * The deep link URL corresponding to this share.
     *
     * @return The deep link URL. Defaults to "/".
     */
    @Keep @NonNull
    public Uri getUrl() {
        return url;
    }

    private void normalizeUrl(@Nullable Uri url) {
        if (url == null || url.getEncodedPath() == null) {
            this.url = Uri.parse("/");
            return;
        }
        Uri.Builder builder = new Uri.Builder();
        // A relative path is given a leading "/"; for example, "a/b" becomes "/a/b".
        if (!url.getEncodedPath().startsWith("/")) {
            builder.path("/").appendEncodedPath(url.getEncodedPath());
        } else {
            builder.encodedPath(url.getEncodedPath());
        }
        builder.encodedQuery(url.getEncodedQuery())
                .fragment(url.getFragment());
        this.url = builder.build();
    }

    void markGifFallback() {
        gifState = "fallback";
    }

    boolean isGifFallback() {
        return "fallback".equals(gifState);
    }

    @NonNull
    @Override
    public String toString() {
        return "Share{" +
                "referralCode=" + referralCode +
                ", state='" + state + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", data=" + data +
                ", url=" + url +
                '}';
    }

    @NonNull
    Uri buildShareUri(@Nullable ReferralCode referralCode, @NonNull String host, @NonNull String pathPrefix) {
        String path = this.url.getEncodedPath();
        // The root path "/" adds nothing after the prefix, so the result ends at /pathPrefix.
        if (path.equals("/")) path = "";

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(host);
        builder.encodedPath(String.format(Locale.ENGLISH, "/%s%s", pathPrefix, path));

        if (this.url.getEncodedQuery() != null) {
            builder.encodedQuery(this.url.getEncodedQuery());
        }

        // The _m parameter is only added when a user id is known; reading it can load the id from
        // preferences.
        if (referralCode != null && referralCode.getUserId() != null)
            builder.appendQueryParameter("_m", referralCode.toString());

        builder.fragment(this.url.getFragment());

        return builder.build();
    }

    public Boolean getIsSubmitted() {
        return isSubmitted;
    }

    public void setIsSubmitted(Boolean submitted) {
        isSubmitted = submitted;
    }
}
