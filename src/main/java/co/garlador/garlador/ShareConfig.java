package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 *
 * The configuration to be used when initiating a share screen.
 *
 */
@SuppressWarnings("unused")
public class ShareConfig {
    private Share share;
    private String recordingId;
    @DrawableRes
    private int fallbackImage;
    private String fallbackImageUrl;
    private Uri url;
    private Map<String, String> data;

    /**
     * Creates an empty share config.
     */
    @Keep
    public ShareConfig() {}

    /**
     * Configures the config to use a recording when sharing
     *
     * @param id The id of the recording to be shared. Defaults to "default".
     * @return The config itself
     */
    @Keep
    public ShareConfig recordingId(@Nullable String id) {
        this.recordingId = id;

        return this;
    }

    /**
     * This sets the url used to download the fallback image.
     *
     * @param url a URL to an image to be used as fallback. Defaults to null.
     * @return The config itself
     */
    @Keep
    public ShareConfig fallbackImageUrl(@Nullable String url) {
        this.fallbackImageUrl = url;

        return this;
    }

    /**
     * This method can be used to supply a fallback image that is available as a resource local to the application.
     *
     * @param resourceId The drawable resource id of the image. Defaults to 0.
     * @return The config itself
     */
    @Keep
    public ShareConfig fallbackImage(@DrawableRes int resourceId) {
        this.fallbackImage = resourceId;

        return this;
    }

    /**
     * Sets the url to the deep link supposed to be passed when a user clicks your share.
     *
     * @param url a valid URL object to be used when sharing the deep link. Defaults to null.
     * @return The config itself
     */
    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;

        return this;
    }

    /**
     * Sets the custom data that you pass into shares.
     *
     * @param data the map of the data sent along with the share. Defaults to null.
     * @return The config itself
     */
    @Keep
    public ShareConfig data(@Nullable Map<String, String> data) {
        this.data = data;

        return this;
    }

    /**
     * Creates a new share with the configured url + data.
     *
     * @return a pre-created share object. Never {@code null}.
     */
    @NonNull
    Share buildShare() {
        // The share field is never assigned here, so every call returns a new Share.
        if (share != null) {
            return share;
        }
        return new Share(url, data);
    }

    int getFallbackImage() {
        return fallbackImage;
    }

    @Nullable
    String getFallbackImageUrl() {
        return fallbackImageUrl;
    }

    @NonNull
    String getRecordingId() {
        return recordingId != null ? recordingId : "default";
    }
}
