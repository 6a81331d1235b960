package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * The parts of an API key, written "&lt;appId&gt;.&lt;appSecret&gt;.&lt;sharingUrlPath&gt;". The
 * path is everything after the second dot.
 */
final class Credentials {
    @NonNull private final String appId;
    @NonNull private final String appSecret;
    @NonNull private final String sharingUrlPath;

    private Credentials(@NonNull String appId, @NonNull String appSecret, @NonNull String sharingUrlPath) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.sharingUrlPath = sharingUrlPath;
    }

    /**
     * @throws IllegalArgumentException if the key does not have three non-empty parts
     */
    @NonNull
    static Credentials parse(@NonNull String apiKey) {
        // With a limit of 3, any further dots stay in the path, so "a.b.c.d" gives the path "c.d".
        String[] parts = apiKey.split("\\.", 3);
        // A positive limit keeps trailing empty parts. So "a.b" and "a..c" are rejected, and so is
        // "a.b.", whose path is empty.
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Invalid Garlador API key");
        }
        return new Credentials(parts[0], parts[1], parts[2]);
    }

    @NonNull
    String getAppId() {
        return appId;
    }

    @NonNull
    String getAppSecret() {
        return appSecret;
    }

    @NonNull
    String getSharingUrlPath() {
        return sharingUrlPath;
    }
}
