package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An unmodifiable set of cached share targets by key.
 */
class PackageSnapshot {
    private final Map<String, CachedShareTarget> targets;

    PackageSnapshot(@NonNull Map<String, CachedShareTarget> targets) {
        // Copied before wrapping, so later changes to the caller's map do not show through.
        this.targets = Collections.unmodifiableMap(new HashMap<>(targets));
    }

    @Nullable
    CachedShareTarget get(String key) {
        // Null for a key that is not in the snapshot.
        return targets.get(key);
    }

    /**
     * A copy that the caller may change.
     */
    @NonNull
    Map<String, CachedShareTarget> mutableMap() {
        return new HashMap<>(targets);
    }

    /**
     * The targets, highest frecency first. Sorted on each call, since scores change in place; the
     * scores are read once so a concurrent increment cannot upset the sort.
     */
    @NonNull
    List<CachedShareTarget> values() {
        List<CachedShareTarget> list = new ArrayList<>(targets.values());
        final Map<CachedShareTarget, Long> scores = new HashMap<>();
        for (CachedShareTarget target : list) {
            scores.put(target, target.getFrecency());
        }
        Collections.sort(list, new Comparator<CachedShareTarget>() {
            @Override
            public int compare(CachedShareTarget a, CachedShareTarget b) {
                // b before a gives highest frecency first; the key breaks ties so equal scores
                // sort the same way on every call.
                int byFrecency = Long.compare(scores.get(b), scores.get(a));
                return byFrecency != 0 ? byFrecency : a.getKey().compareTo(b.getKey());
            }
        });
        return list;
    }
}
