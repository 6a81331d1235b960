/*
 * Keeps a snapshot of the activities that accept ACTION_SEND for GIF and, when supported, MP4
 * content, each paired with a frecency score stored as JSON in SharedPreferences. Construction
 * registers a receiver for package added, removed and replaced broadcasts, and create posts the
 * first RefreshTask. Refreshes and frecency increments are posted as Runnables to the handler from
 * GarladorUtils.createBackgroundHandler. Two blocking queues act as pools: they allow one refresh
 * and two increments in flight, and each task puts itself back when it finishes. Each cache update
 * ends by assigning a new PackageSnapshot to the volatile cachedPackages field.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class PackageCache {

    /**
     * A capacity of 4 with load factor 1 holds the four names added in the static block without
     * resizing.
     */
    private static final Set<String> IGNORED_PACKAGES = new HashSet<>(4, 1);
    /**
     * The type token makes Gson produce a HashMap<String, Long>, so scores deserialize as Long
     * values rather than Gson's default number type.
     */
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, Long>>() {}.getType();

    private final Context context;
    private final PackageManager packageManager;
    private final SharedPreferences preferences;
    private final Handler handler;
    private final Gson gson;

    /**
     * The map is keyed by CachedShareTarget.makeKey(pkg, cls). It is synchronized because the
     * refresh path reads it and the increment path writes it.
     */
    private final Map<String, Long> frecencyScores =
            Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * Pool of the FrecencyIncrementer objects added in the constructor. queueFrecencyIncrement
     * takes one and its run puts it back, so at most two increments are pending.
     */
    private final ArrayBlockingQueue<FrecencyIncrementer> frecencyIncrementers =
            new ArrayBlockingQueue<>(2);

    /**
     * Starts empty. The task posted by create enters the queue only when its first run finishes,
     * so requestRefresh calls made before then are dropped.
     */
    private final ArrayBlockingQueue<RefreshTask> refreshers =
            new ArrayBlockingQueue<>(1);

    /**
     * Until the first refresh finishes, getCachedPackages returns the contents of an empty
     * snapshot.
     */
    private volatile PackageSnapshot cachedPackages = new PackageSnapshot(
            new HashMap<String, CachedShareTarget>());

    static {
        // Packages that are never cached as share targets.
        IGNORED_PACKAGES.add("com.android.bluetooth");
        IGNORED_PACKAGES.add("com.android.nfc");
        IGNORED_PACKAGES.add("com.google.android.apps.docs");
        IGNORED_PACKAGES.add("com.google.android.apps.translate");
    }

    private PackageCache(Context context, Gson gson) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.handler = GarladorUtils.createBackgroundHandler("CachedPackageManager");
        this.gson = gson;
        this.preferences = GarladorUtils.preferences(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        context.registerReceiver(new PackageChangeReceiver(this), filter);

        frecencyIncrementers.add(new FrecencyIncrementer());
        frecencyIncrementers.add(new FrecencyIncrementer());
    }

    /**
     * Use this factory method rather than the private constructor, because it posts the first
     * refresh, and that task later becomes the only entry in refreshers.
     */
    static PackageCache create(Context context, Gson gson) {
        PackageCache cache = new PackageCache(context, gson);
        cache.handler.post(new RefreshTask(cache));
        return cache;
    }

    void loadFrecencyScores() {
        // Loading happens only while the map is empty, so scores already in memory, including
        // fresh increments, are not overwritten by the stored copy.
        if (frecencyScores.isEmpty()) {
            String prefString = preferences.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
            if (!prefString.isEmpty()) {
                frecencyScores.putAll(gson.fromJson(prefString, MAP_TYPE));
            }
        }
    }

    void saveFrecencyScores() {
        String scores = gson.toJson(frecencyScores);
        // apply() commits asynchronously. The whole map is written as one JSON string each time.
        preferences.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", scores).apply();
    }

    List<CachedShareTarget> getCachedPackages() {
        return cachedPackages.values();
    }

    void refresh() {
        requestRefresh(null, false);
    }

    void requestRefresh(String pkg, boolean remove) {
        // poll returns null at once while the task is running or has not yet been returned. The
        // request is then dropped, not queued.
        RefreshTask task = refreshers.poll();

        if (task == null) {
            Logger.debug("Package refresh already in progress, ignoring request");
            return;
        }

        // A removal needs a package name. A null package always means a full refresh.
        task.setRequest(pkg, pkg != null && remove);
        handler.post(task);
    }

    void cachePackages(ShareFormat type, List<ResolveInfo> resolveInfoList, boolean append) {
        // An empty result leaves the snapshot untouched, so existing targets of this format
        // survive an empty query.
        if (resolveInfoList.size() < 1) {
            Logger.debug("No packages to cache. Aborting");
            return;
        }

        loadFrecencyScores();

        final Map<String, CachedShareTarget> targets;
        // Append mode keeps every current target and overwrites matching keys, for a
        // single-package refresh. Otherwise only targets of other formats are carried over. For
        // example, a full GIF refresh keeps MP4 targets and drops GIF targets missing from
        // resolveInfoList.
        if (append) {
            targets = cachedPackages.mutableMap();
        } else {
            targets = new HashMap<>();
            for (CachedShareTarget target : cachedPackages.mutableMap().values()) {
                if (target.getType() != type) {
                    targets.put(target.getKey(), target);
                }
            }
        }

        for (ResolveInfo info : resolveInfoList) {
            String pkg = info.activityInfo.packageName;
            if (IGNORED_PACKAGES.contains(pkg)) {
                continue;
            }

            String cls = info.activityInfo.name;
            String key = CachedShareTarget.makeKey(pkg, cls);
            // The lookup is in the current snapshot, not in targets. An existing target for the
            // key is reused, and only new keys build a CachedShareTarget from the ResolveInfo.
            CachedShareTarget target = cachedPackages.get(key);

            if (target == null) {
                target = new CachedShareTarget(cls, info.loadLabel(packageManager),
                        info.activityInfo.packageName, info.icon, type);
            }

            long frecencyScore;
            try {
                // Unboxing a missing (null) Long throws NullPointerException, which is caught so
                // that keys without a saved score get 0.
                frecencyScore = frecencyScores.get(key);
            } catch (NullPointerException ex) {
                frecencyScore = 0;
            }

            target.setFrecency(frecencyScore);
            targets.put(key, target);
        }

        cachedPackages = new PackageSnapshot(targets);
    }

    private void removePackage(String packageName) {
        final Map<String, CachedShareTarget> updatedPackages = cachedPackages.mutableMap();
        int removeCount = 0;
        Iterator<Map.Entry<String, CachedShareTarget>> it = updatedPackages.entrySet().iterator();

        // The trailing dash keeps a package such as com.ab from matching when com.a is removed.
        String packageNamePrefix = packageName + "-";
        while (it.hasNext()) {
            Map.Entry<String, CachedShareTarget> entry = it.next();
            String key = entry.getKey();
            if (key.startsWith(packageNamePrefix)) {
                removeCount++;
                it.remove();
            }
        }

        // When nothing matched, the current snapshot is kept as is.
        if (removeCount < 1) {
            Logger.debugFormatted("No packages found in cache to remove for package %s", packageName);
            return;
        }

        cachedPackages = new PackageSnapshot(updatedPackages);
    }

    void queueFrecencyIncrement(String packageName, String className) {
        FrecencyIncrementer fi;
        try {
            // Blocks the calling thread for up to two seconds while both incrementers are busy.
            fi = frecencyIncrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Logger.debugFormatted("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.", packageName, className);
            // Restores the interrupt flag that poll cleared, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            return;
        }

        if (fi == null) {
            Logger.debugFormatted("Unable to increment frecency with key: %s-%s. Timed out while waiting for incrementers.", packageName, className);
            return;
        }

        fi.setPackageName(packageName);
        fi.setClassName(className);
        // The incrementer has been taken out of the pool, so no other caller can change its fields
        // before run puts it back.
        handler.post(fi);
    }

    void applyFrecencyIncrement(String pkg, String cls) {
        String key = CachedShareTarget.makeKey(pkg, cls);
        // Only targets in the current snapshot are counted. A launch of an uncached activity
        // records no score.
        CachedShareTarget target = cachedPackages.get(key);
        if (target == null) {
            Logger.debugFormatted("No cached package found to increment frecency for key: %s", key);
            return;
        }

        target.incrementFrecency();
        frecencyScores.put(key, target.getFrecency());
        saveFrecencyScores();
    }

    private List<ResolveInfo> queryActivities(@NonNull ShareFormat type, @Nullable String pkg) {
        return packageManager.queryIntentActivities(buildShareIntent(type, pkg), 0);
    }

    private Intent buildShareIntent(@NonNull ShareFormat type, @Nullable String pkg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The extras are placeholders. The MIME type decides which activities match, and
        // setPackage narrows the query to one package for a single-package refresh.
        intent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        intent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        intent.setType(type.mimeType);

        if (pkg != null && !pkg.isEmpty()) {
            intent.setPackage(pkg);
        }

        return intent;
    }

    private class FrecencyIncrementer implements Runnable {
        // Fields may be changed during execution. Must be volatile.
        private volatile String packageName;
        private volatile String className;

        @Override public void run() {
            PackageCache.this.applyFrecencyIncrement(packageName, className);
            PackageCache.this.frecencyIncrementers.add(this);
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        void setClassName(String className) {
            this.className = className;
        }
    }

    private static class RefreshTask implements Runnable {
        private final PackageCache owner;
        private String pendingPackage = null;
        private boolean remove = false;

        RefreshTask(PackageCache owner) {
            this.owner = owner;
        }

        /**
         * Synchronized with setRequest, so fields written on the caller's thread are visible when
         * the handler thread runs the task.
         */
        public synchronized void run() {
            try {
                long refreshStart = System.nanoTime();

                if (remove) {
                    remove = false;
                    owner.removePackage(pendingPackage);
                    Logger.logTiming("CachedPackageManager.ct_remove", refreshStart);
                } else {
                    List<ResolveInfo> resolveInfoList = owner.queryActivities(ShareFormat.GIF, pendingPackage);
                    // A non-null pendingPackage means a one-package query whose results are merged
                    // in. Null means a full query that replaces this format's targets.
                    owner.cachePackages(ShareFormat.GIF, resolveInfoList, pendingPackage != null);
                    if (ShareFormat.MP4.isSupported(owner.context)) {
                        List<ResolveInfo> mp4ResolveInfoList = owner.queryActivities(ShareFormat.MP4, pendingPackage);
                        owner.cachePackages(ShareFormat.MP4, mp4ResolveInfoList, pendingPackage != null);
                    }
                    Logger.logTiming("CachedPackageManager.ct_refresh", refreshStart);
                }
            } catch (RuntimeException ex) {
                Logger.reportException(ex);
            } finally {
                // Putting the task back into the one-slot queue re-enables requestRefresh.
                owner.refreshers.add(this);
            }
        }

        synchronized void setRequest(String pkg, boolean remove) {
            this.pendingPackage = pkg;
            this.remove = remove;
        }
    }

    static class PackageChangeReceiver extends BroadcastReceiver {
        private PackageCache owner;

        PackageChangeReceiver(PackageCache owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long start = System.nanoTime();

                String packageName = null;
                boolean remove = false;

                if (intent != null && intent.getData() != null) {
                    // For a package: URI, the scheme-specific part is the package name.
                    packageName = intent.getData().getSchemeSpecificPart();
                    // Added and replaced actions lead to a single-package refresh, and only the
                    // removed action leads to removal.
                    remove = Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction());
                }

                // An intent without data leaves packageName null, which triggers a full refresh.
                owner.requestRefresh(packageName, remove);
                Logger.logTiming("PackageChangeReceiver.onReceive", start);

            } catch (RuntimeException ex) {
                Logger.reportException(ex);
            }
        }
    }
}
