package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * An activity that accepts shares of one format, as resolved from the package manager, with its
 * frecency score.
 */
class CachedShareTarget {
    /**
     * Each selection counts as this much more recent, so both frequent and recent use rank high.
     */
    private static final long FRECENCY_BONUS_MS = 24 * 60 * 60 * 1000L;

    private final String activityName;
    private final CharSequence label;
    private final String packageName;
    private final int icon;
    private final ShareFormat type;
    private volatile long frecency;

    CachedShareTarget(String activityName, CharSequence label, String packageName, int icon, ShareFormat type) {
        this.activityName = activityName;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.type = type;
    }

    /**
     * Keys start with the package name and a dash, so all of a package's targets share a prefix.
     */
    @NonNull
    static String makeKey(String packageName, String activityName) {
        // E.g. "com.example.chat-com.example.chat.ShareActivity".
        return packageName + "-" + activityName;
    }

    @NonNull
    String getKey() {
        return makeKey(packageName, activityName);
    }

    String getActivityName() {
        return activityName;
    }

    CharSequence getLabel() {
        return label;
    }

    String getPackageName() {
        return packageName;
    }

    int getIcon() {
        return icon;
    }

    ShareFormat getType() {
        return type;
    }

    long getFrecency() {
        return frecency;
    }

    void setFrecency(long frecency) {
        this.frecency = frecency;
    }

    synchronized void incrementFrecency() {
        // A score already in the future keeps growing, while a stale one restarts from now. Two
        // picks in a row give now + 1 day, then now + 2 days. The method is synchronized so that
        // concurrent picks do not lose an increment.
        frecency = Math.max(frecency, System.currentTimeMillis()) + FRECENCY_BONUS_MS;
    }
}
