package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * A referral code which links an individual to the sender of a share.
 */
@SuppressWarnings("unused")
public class ReferralCode implements Serializable {
    /**
     * Neither field is final, because getUserId can fill in userId later from preferences.
     */
    private String userId, shareId;

    /**
     * The field is transient, so a deserialized instance has no preferences and cannot load the
     * user id lazily.
     */
    @Nullable
    private transient SharedPreferences prefs;

    /**
     * Creates a wrapper around the userId (can be null) and shareId to be used in share
     * Also requires an optional {@link SharedPreferences} object to allow for lazy-loading of userId
     */
    ReferralCode(@Nullable String userId, @Nullable String shareId, @Nullable SharedPreferences prefs) {
        // A user id shorter than 8 characters is discarded and left null.
        if (userId != null && userId.length() >= 8) {
            this.userId = userId;
        }
        this.shareId = shareId;
        this.prefs = prefs;
    }

    /**
     * May read the user id from shared preferences.
     * @return The user id of the user who sent a share, or null if unknown.
     */
    @Keep @Nullable
    public String getUserId() {
        String result = null;
        final long started = System.nanoTime();
        try {
            if (this.userId != null) {
                result = this.userId;
            } else if (prefs != null) {
                // The loaded value is cached in the field, so preferences are read at most until a
                // non-null value is found.
                this.userId = prefs.getString("garlador-referral-link", null);
                result = this.userId;
            } else {
                Logger.logTiming("ReferralCode.getUserId", started);
            }
        } catch (RuntimeException t) {
            Logger.reportException(t);
        }
        return result;
    }

    /**
     * @return The unique id of an individual share represented in this referral code
     */
    @Keep @NonNull
    public String getShareId() {
        return shareId != null ? shareId : "";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralCode that = (ReferralCode) o;

        String thisStoredIds = this.toString();
        String thatStoredIds = that.toString();

        // When both user ids are null, toString returns null and two such codes are never equal,
        // not even when their share ids match.
        if (thisStoredIds != null)
            return thisStoredIds.equals(thatStoredIds);

        return false;
    }

    @Override
    public int hashCode() {
        // The hash uses only the user id, read through getUserId as toString reads it, so equal
        // objects, which share the same user id, also have the same hash.
        String userId = getUserId();
        return userId != null ? userId.hashCode() : 0;
    }

    @Nullable
    @Override
    public String toString() {
        String userId = getUserId();
        // The result is the user id immediately followed by the share id, with no separator
        // between them.
        return userId != null ? String.format(Locale.ENGLISH, "%s%s", this.userId, getShareId()) : null;
    }
}
