/*
 * Builds ReferralCode objects from an 8-character link plus a share-id suffix. The parts come
 * either from parsing an existing code string or from the stored link with a random 4-character
 * suffix. The last created code is cached.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

class ReferralCodeFactory {

    private final SharedPreferences preferences;
    private String link;
    private ReferralCode cachedCode;

    public ReferralCodeFactory(SharedPreferences preferences) {
        this(preferences.getString("garlador-referral-link", null), preferences);
    }

    public ReferralCodeFactory(String link, SharedPreferences preferences) {
        this.preferences = preferences;
        setLink(link);
    }

    /**
     * Parse the provided string as a ReferralCode
     * @param code the code to be parsed
     * @return the code parsed as a ReferralCode, or null if invalid string
     */
    ReferralCode parseReferralCode(String code) {
        ReferralCode rc;
        // Strings shorter than 8 characters give null. The first 8 characters become the link and
        // the rest the shareId, which may be empty; for example, "abcdefgh" yields the shareId "".
        if (code != null && code.length() >= 8) {
            String link = code.substring(0, 8);
            String shareId = code.substring(8, code.length());
            rc = new ReferralCode(link, shareId, preferences);
        } else {
            rc = null;
        }
        return rc;
    }

    private String randomSuffix() {
        return GarladorUtils.randomString(4);
    }

    public ReferralCode createReferralCode() {
        cachedCode = new ReferralCode(link, randomSuffix(), preferences);
        return cachedCode;
    }

    public ReferralCode getCachedCode() {
        if (cachedCode == null) {
            // createReferralCode has already set cachedCode, so this assignment stores the same
            // object.
            cachedCode = createReferralCode();
        }
        return cachedCode;
    }

    public void setLink(String link) {
        final int shareIdLength = 8;
        // A link that is not exactly 8 characters is ignored, keeping the previous value, which is
        // null right after construction.
        if (link != null && link.length() == shareIdLength) {
            this.link = link;
        }
    }
    
}
