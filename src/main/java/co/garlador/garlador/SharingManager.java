/*
 * Builds and launches shares: startShare posts work to a background handler thread, where
 * buildShareIntent gives a new share a referral code, starts media encoding or picks a fallback
 * image, uploads and saves the share, and wraps a chooser of per-package send intents in a
 * ShareActivity intent. Shares are kept as Gson JSON strings in a private SharedPreferences string
 * set, merged by share id through upsertShare and rewritten when ApiClient reports upload results
 * through the listener callbacks. The package lists, exclusion set, share text, strategy and
 * in-progress flag are static, so every instance shares them; excludedPackages is touched only
 * under its own lock, and the in-progress flag only under the class lock.
 */
package co.garlador.garlador;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicReference;

class SharingManager implements ApiClient.SharesListener, IntentSelectedReceiver.ChannelListener, ApiClient.GifUploadListener {
    /**
     * Packages in this set get a text-only intent with no attachment; createChooserIntent reads it
     * only through a copy taken under this set's lock.
     */
    private static final Set<String> excludedPackages = new HashSet<>();
    /**
     * This list and the mail, messaging and twitter lists below hold name fragments that
     * createChooserIntent matches with String.contains, so "gm" selects any package whose name
     * contains "gm"; they are also compared by identity to choose a log annotation.
     */
    private static final List<String> messengerPackages = new ArrayList<>();

    private static final List<String> mailPackages = new ArrayList<>();
    private static final List<String> messagingPackages = new ArrayList<>();
    /**
     * Packages that receive the MP4 output file; the constructor fills it only when MP4 is
     * supported, and because it is static it keeps entries added by any earlier instance.
     */
    private static final Set<String> attachmentPackages = new HashSet<>();

    /**
     * Packages kept in excludedPackages unless the strategy is MEDIA; see setSharingStrategy.
     */
    private static final Set<String> facebookPackages = new HashSet<>();
    private static final List<String> twitterPackages = new ArrayList<>();
    private static String shareText = "No way you'll beat my score";
    /**
     * The LINK default matches the static initializer, which starts with facebookPackages inside
     * excludedPackages.
     */
    private static AtomicReference<SharingStrategy> sharingStrategy = new AtomicReference<>(SharingStrategy.LINK);

    /**
     * Together with lastShareTime (SystemClock.elapsedRealtime milliseconds), makes startShare
     * refuse a new share within shareCooldownMs of the last one while this flag is set;
     * resetShareInProgress clears it.
     */
    private static boolean shareInProgress = false;
    private static long shareCooldownMs = 2000L;
    private static long lastShareTime;

    /**
     * Preferences key of the string set that holds one JSON-serialized Share per entry.
     */
    private static final String SHARES_KEY = "garlador-shares";

    static {
        facebookPackages.add("com.facebook.katana");
        facebookPackages.add("com.facebook.lite");
        facebookPackages.add("com.facebook.mlite");
        facebookPackages.add("com.facebook.orca");
        facebookPackages.add("com.linecorp.linelite");
        facebookPackages.add("jp.naver.line.android");

        synchronized (excludedPackages) {
            excludedPackages.addAll(facebookPackages);

            excludedPackages.add("com.skype.raider"); // Skype
            excludedPackages.add("com.Slack");// Slack
            excludedPackages.add("com.zhihu.android");// Zhihu
            excludedPackages.add("me.bluemail.mail"); // Blue Mail
        }
    }

    static {
        messengerPackages.add("facebook.orca");
        messengerPackages.add("facebook.mlite");

        // mail
        mailPackages.add("email");
        mailPackages.add("mail");
        mailPackages.add("gm");
        mailPackages.add("outlook");
        mailPackages.add("k9");

        // messaging
        messagingPackages.add("messaging");
        messagingPackages.add("mms");
        messagingPackages.add("sms");
        messagingPackages.add("conversations");

        // twitter
        twitterPackages.add("twitter");
    }

    private final Context context;
    private final Gson gson;
    private final ReferralCodeFactory referralState;
    private final RecordingStore encodeScheduler;
    private final Recorder recorder;
    private final SharedPreferences preferences;
    private final Handler shareHandler;
    private final SessionIdHolder sessionProvider;
    private ApiClient apiClient;
    private PackageCache packageCache;
    private String selectedChannel;
    /**
     * Clock.nowMillis value of the last package cache refresh; starting at 0 forces a refresh on
     * the first periodicRefresh.
     */
    private long lastRefreshTime = 0L;

    public static String getShareText() {
        return shareText;
    }

    public static void setShareText(String shareText) {
        SharingManager.shareText = shareText;
    }

    /**
     * Switching to MEDIA takes facebookPackages out of the exclusion set so those packages receive
     * attachments; any other strategy puts them back. Because the set is static, this changes
     * chooser intents built later by every instance on any thread.
     */
    static void setSharingStrategy(@NonNull SharingStrategy sharingStrategy) {
        SharingManager.sharingStrategy.set(sharingStrategy);
        if (sharingStrategy.equals(SharingStrategy.MEDIA)) {
            synchronized (excludedPackages) {
                excludedPackages.removeAll(facebookPackages);
            }
        } else {
            // Facebook packages get no media attachment:
            synchronized (excludedPackages) {
                excludedPackages.addAll(facebookPackages);
            }
        }
    }

    @Nullable
    String getSelectedChannel() {
        return selectedChannel;
    }

    void setSelectedChannel(@Nullable String selectedChannel) {
        this.selectedChannel = selectedChannel;
    }

    public SharingManager(Context context, ReferralCodeFactory referralState,
                   RecordingStore encodeScheduler, Recorder recorder,
                   ApiClient apiClient, Gson gson, PackageCache packageCache, SessionIdHolder sessionProvider) {
        this.context = context;
        this.gson = gson;
        this.referralState = referralState;
        this.encodeScheduler = encodeScheduler;
        this.recorder = recorder;
        this.apiClient = apiClient;
        this.sessionProvider = sessionProvider;
        // Registers this object for share and GIF upload callbacks, so upload results flow back
        // into markSharesUploaded and moveRecordingToShare.
        this.apiClient.setSharesListener(this);
        this.apiClient.setGifListener(this);
        preferences = context.getSharedPreferences("co.garlador.shares", Context.MODE_PRIVATE);
        shareHandler = GarladorUtils.createBackgroundHandler("ShareThread");
        this.packageCache = packageCache;

        if (ShareFormat.MP4.isSupported(context)) {
            attachmentPackages.add("com.facebook.katana");
            attachmentPackages.add("com.facebook.lite");
            attachmentPackages.add("com.instagram.android");
            attachmentPackages.add("com.linecorp.linelite");
            attachmentPackages.add("com.tencent.androidqqmail");
            attachmentPackages.add("com.twitter.android");
            attachmentPackages.add("com.zing.zalo");
            attachmentPackages.add("jp.naver.line.android");
            attachmentPackages.add("com.viber.voip"); // Viber
        }
    }

    /**
     * Runs the callback on the same background thread that builds and launches shares, after work
     * already queued there.
     */
    void postToShareThread(Runnable callback) {
        shareHandler.post(callback);
    }

    /**
     * Same as startShare with no runtime extras; all four shareTo helpers route through here with
     * one of the static package lists.
     */
    public void share(@Nullable final ShareConfig config, @NonNull final String sharingUrlPath, @Nullable final List<String> targetPackages) {
        startShare(config, sharingUrlPath, targetPackages, null);
    }

    /**
     * Returns at once; the intent is built and launched on the share thread. Example: while a
     * share is marked in progress, a call 1500 ms after the last one is dropped, but a call 2500
     * ms after it proceeds because the 2000 ms cooldown has passed even though the flag is still
     * set.
     */
    public void startShare(@Nullable final ShareConfig config, @NonNull final String sharingUrlPath,
                           @Nullable final List<String> targetPackages, @Nullable final Bundle runtimeExtras) {
        synchronized (SharingManager.class) {
            final long now = SystemClock.elapsedRealtime();
            if (shareInProgress && now - lastShareTime < shareCooldownMs) {
                Logger.warn("Share already in progress, aborting");
                return;
            }
            shareInProgress = true;
            lastShareTime = now;
        }

        // The start time is stored both in ShareActivity.shareStartTime and in a captured local
        // that the share thread uses for timing.
        final long startTime = ShareActivity.shareStartTime = System.nanoTime();
        shareHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.instrument("SharingManager.share");
                try {
                    Logger.startTiming(startTime);

                    // Creates the intent, then start the activity
                    SharingManager.this.context.startActivity(buildShareIntent(config, sharingUrlPath, targetPackages, runtimeExtras));
                    // The share event is dispatched only if startActivity returns without
                    // throwing, using the share id of the cached referral code.
                    Garlador.dispatchEvent(ShareEvent.create(sessionProvider.getSessionId(), referralState.getCachedCode().getShareId()));
                } catch (RuntimeException e) {
                    // Runtime failures are reported and swallowed, so the caller sees nothing, and
                    // the in-progress flag is not cleared here.
                    Logger.reportException(e);
                } finally {
                    Logger.stopInstrumentation();
                }
            }
        });
    }

    /**
     * Allows a new share to start.
     */
    static void resetShareInProgress() {
        synchronized (SharingManager.class) {
            shareInProgress = false;
        }
    }

    /**
     * Builds an intent that opens the ShareActivity with a chooser for the share targets.
     */
    @NonNull Intent buildShareIntent(@Nullable ShareConfig config, @NonNull String sharingUrlPath,
                                     @Nullable List<String> targetPackages, @Nullable Bundle runtimeExtras) {
        // A null config falls back to a default ShareConfig.
        if (config == null) {
            config = new ShareConfig();
        }
        Share share = config.buildShare();

        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        CaptureConfig captureConfig = recorder.getCaptureConfig(recordingConfig);
        // createShareUri attaches the referral code to share; it has to run before saveShare,
        // because storeShares drops any share whose referral code is null.
        Uri shareUri = createShareUri(share, sharingUrlPath);

        // hasUrl is false when the share URL equals "/".
        Logger.annotateBoolean("hasUrl", !Uri.parse("/").equals(share.getUrl()));
        File fallbackFile = null;
        Logger.annotate("media", "no-source");
        // With a valid capture every registered encoder is started; when there are two or more
        // they get one CyclicBarrier with a party per encoder (3 encoders give 3 parties), while a
        // single encoder gets null.
        if (captureConfig.isValid(context)) {
            // Encode media
            CyclicBarrier encodingBarrier = MediaEncoder.getEncoders().size() > 1 ? new CyclicBarrier(MediaEncoder.getEncoders().size()) : null;
            for (MediaEncoder encoder : MediaEncoder.getEncoders()) {
                encodeMedia(encoder, captureConfig, config, share, encodingBarrier);
            }
            Logger.annotate("media", "encode");
        } else {
            // With no valid capture the share is marked as a GIF fallback; a nonzero drawable
            // resource id takes priority over an asset URL, and with neither no fallback file is
            // attached.
            share.markGifFallback();
            // Attach fallback bitmap if necessary
            if (config.getFallbackImage() != 0) {
                fallbackFile = GarladorUtils.copyDrawableToFile(context, config.getFallbackImage());
                Logger.annotate("fallback", "bitmap");
            } else if (config.getFallbackImageUrl() != null) {
                fallbackFile = GarladorUtils.copyAssetToFile(context, config.getFallbackImageUrl());
                Logger.annotate("fallback", "path");
            }
        }
        apiClient.uploadShare(share);
        saveShare(share);

        String shareUrl = shareUri.toString();
        String shareText = buildPlainText(shareUrl);
        String shareHtml = buildHtmlText(shareUrl);

        // The capture config identifier names the recording whose encoded output files are
        // attached to each target.
        Intent chooserIntent = createChooserIntent(captureConfig.getIdentifier(), shareText, shareHtml, share.getShareId(), fallbackFile, targetPackages, runtimeExtras);
        // The chooser is handed to ShareActivity inside this intent, together with the share id.
        Intent activityIntent = new Intent(this.context, ShareActivity.class);
        activityIntent.putExtra("EXTRA_SHARE_INTENT", chooserIntent);
        activityIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
        // Started from the application context, which needs a new task (API 28 and up throw
        // without it).
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return activityIntent;
    }

    public void shareToMessengers(@Nullable ShareConfig config, @NonNull String sharingUrlPath) {
        share(config, sharingUrlPath, messengerPackages);
    }

    public void shareToTwitter(@Nullable ShareConfig config, String sharingUrlPath) {
        share(config, sharingUrlPath, twitterPackages);
    }

    public void shareToMessaging(@Nullable ShareConfig config, String sharingUrlPath) {
        share(config, sharingUrlPath, messagingPackages);
    }

    public void shareToEmail(@Nullable ShareConfig config, String sharingUrlPath) {
        share(config, sharingUrlPath, mailPackages);
    }

    /**
     * Creates a new referral code for every share, stores it on the share, and builds the URI from
     * it, the garlador_host string resource and the given path.
     */
    private Uri createShareUri(Share share, String sharingUrlPath) {
        ReferralCode referralCode = this.referralState.createReferralCode();
        share.setReferralCode(referralCode);

        return share.buildShareUri(referralCode,
                context.getResources().getString(R.string.garlador_host),
                sharingUrlPath);
    }

    /**
     * Create an Intent that resolves to a Chooser with targeted Intents for each target package.
     *
     * @param recordingId   The recording Id for the local file to use as an attachment for these intents.
     * @param shareText     The plain text that will be used as the subject or body of a share.
     * @param shareHtml     The full text as HTML that will be used as subject or body of a share.
     * @param shareId       The share ID sent with the share-selected broadcast.
     * @param fallbackFile  An optional image for when a GIF or video can't be created.
     * @param targetPackages    Creates targeted Intent's for each target package, null for all Intents.
     *
     * @return An intent that will present a chooser with targeted share intents.
     */
    private Intent createChooserIntent(String recordingId, String shareText, String shareHtml, String shareId, File fallbackFile,
                                                @Nullable List<String> targetPackages, Bundle runtimeExtras) {
        long start = System.nanoTime();
        // The base intent gets the text and HTML extras, then its action is changed to
        // ACTION_SENDTO with mailto: data, so the chooser's own resolved list comes from apps that
        // handle mailto; the targeted intents are added below as initial intents.
        Intent sendIntent = populateShareIntent(new Intent(), Uri.parse("file:///dummy/file.gif"), shareText, shareHtml, null, "");
        sendIntent.setAction(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));

        Intent chooserIntent;
        // From API 22 the chooser also gets an IntentSender that broadcasts the
        // ACTION_SHARE_SELECTED action with this share id once the user picks a target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent callback = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            callback.putExtra("EXTRA_SHARE_ID", shareId);
            // Every share reuses one PendingIntent with request code 0; FLAG_UPDATE_CURRENT gives it
            // this share's extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, callback, PendingIntent.FLAG_UPDATE_CURRENT);
            chooserIntent = Intent.createChooser(sendIntent, "Share GIF", pending.getIntentSender());
        } else {
            chooserIntent = Intent.createChooser(sendIntent, "Share GIF");
        }
        LinkedHashSet<LabeledIntent> finalIntents = new LinkedHashSet<>();

        // Copying under the lock lets the loop below run without holding it and see one consistent
        // set even if setSharingStrategy runs at the same time.
        final Set<String> finalExcludedPackages = new HashSet<>(9);
        synchronized (excludedPackages) {
            finalExcludedPackages.addAll(excludedPackages);
        }

        // Targets are visited in cache order, and the LinkedHashSet keeps that order for the
        // chooser while dropping duplicates.
        List<CachedShareTarget> shareTargets = packageCache.getCachedPackages();

        for (CachedShareTarget target : shareTargets) {
            String packageName = target.getPackageName();

            // If non-null targetPackages are present and the current package is not a targetPackage
            // then skip adding an intent for this packageName.
            if (targetPackages != null) {
                boolean isTargetPackage = false;
                for (String name : targetPackages) {
                    // Substring match, so the fragment "sms" accepts any package whose name
                    // contains "sms".
                    if (packageName.contains(name)) {
                        isTargetPackage = true;
                        break;
                    }
                }
                if (!isTargetPackage) {
                    continue;
                }
            }

            // Attachment precedence: an excluded package gets none (text/plain), then the fallback
            // image, then the MP4 file for attachmentPackages, else the output file of the
            // target's own format for this recording.
            File fileToAttach;  // Media to attach
            if (finalExcludedPackages.contains(packageName)) {
                fileToAttach = null;
            } else if (fallbackFile != null) {
                fileToAttach = fallbackFile;
            } else if (attachmentPackages.contains(packageName)) {
                fileToAttach = ShareFormat.MP4.getOutputFile(context, recordingId);
            } else {
                fileToAttach = target.getType().getOutputFile(context, recordingId);
            }

            // A null file gives a null URI, which makes populateShareIntent send plain text.
            Uri uriToAttach = getFileUri(fileToAttach);
            sendIntent = populateShareIntent(new Intent(), uriToAttach, shareText, shareHtml, runtimeExtras, packageName);
            ComponentName componentName = new ComponentName(packageName, target.getActivityName());
            sendIntent.setComponent(componentName);

            // Discord is started in a new task.
            if ("com.discord".equalsIgnoreCase(packageName)) {
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Each intent is shown under the target's cached label and icon, with its package name
            // as the source package.
            LabeledIntent labeledIntent = new LabeledIntent(sendIntent, packageName, target.getLabel(), target.getIcon());
            finalIntents.add(labeledIntent);
        }

        // When a package filter matches nothing, the method calls itself once with null
        // targetPackages, which skips this block, so it recurses at most one level.
        if (targetPackages != null) {
            if (finalIntents.size() == 0) {
                // No targets to build a chooser from the requested targetPackages,
                // so present a full chooser.
                return createChooserIntent(recordingId, shareText, shareHtml, shareId, fallbackFile, null, runtimeExtras);
            } else {
                // These are identity comparisons: only the static lists passed by the shareTo
                // helpers get a targetChannel annotation, and another list with equal contents
                // gets none.
                if (targetPackages == mailPackages) {
                    Logger.annotate("targetChannel", "mail");
                } else if (targetPackages == messagingPackages) {
                    Logger.annotate("targetChannel", "messages");
                } else if (targetPackages == messengerPackages) {
                    Logger.annotate("targetChannel", "messenger");
                } else if (targetPackages == twitterPackages) {
                    Logger.annotate("targetChannel", "twitter");
                }
            }
        }

        LabeledIntent[] extraIntents = finalIntents.toArray(new LabeledIntent[finalIntents.size()]);
        Logger.annotateInt("packageCount", finalIntents.size());

        // The targeted intents appear as extra entries at the top of the chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        Logger.logTiming("getChooserIntent", start);

        return chooserIntent;
    }

    /**
     * Encodes the media of a single share with the given encoder.
     */
    private void encodeMedia(@NonNull MediaEncoder mediaEncoder, @NonNull CaptureConfig captureConfig, @NonNull ShareConfig config, @NonNull Share share, @Nullable CyclicBarrier encodingBarrier) {
        // Runs once per encoder, passing apiClient and the optional barrier on to
        // RecordingStore.createMedia.
        encodeScheduler.createMedia(mediaEncoder, captureConfig, config, share, apiClient, encodingBarrier);
    }

    /**
     * Returns a content URI from the file provider at "<app package>.garlador_file_provider"; a
     * NullPointerException is taken to mean no provider is declared with that authority, and it is
     * logged and reported and null is returned, so the target falls back to plain text.
     */
    @Nullable
    private Uri getFileUri(@Nullable File file) {
        if (file != null) {
            String fileProviderAuthority = fileProviderAuthority();
            try {
                return GarladorFileProvider.getUriForFile(context, fileProviderAuthority, file);
            } catch (NullPointerException e) {
                // No file provider is declared with the expected authority.
                Logger.debugFormatted("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", fileProviderAuthority);
                Logger.reportException(e);
            }
        }
        return null;
    }

    private String buildPlainText(String shareUrl) {
        final String text = SharingManager.getShareText();
        return text + "\n" + shareUrl;
    }

    private String buildHtmlText(String shareUrl) {
        final String text = SharingManager.getShareText();
        // Remove the scheme before embedding in HTML
        final String displayUrl = shareUrl.replaceFirst("[a-z]+://", "");

        return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>", text, shareUrl, displayUrl);
    }

    /**
     * The MIME type comes from the content resolver for the URI, and read permission is granted
     * both through the intent flag and directly to the named package. Runtime extras are applied
     * last, so a key such as EXTRA_TEXT in them replaces the built text; a null package name
     * becomes "".
     */
    private Intent populateShareIntent(@NonNull Intent sendIntent, @Nullable Uri uri, String text, String html,
                                       @Nullable Bundle runtimeExtras, @Nullable String packageName) {
        packageName = packageName == null ? "" : packageName;

        sendIntent.setAction(Intent.ACTION_SEND);

        if (uri == null) {
            sendIntent.setType("text/plain");
        } else {
            sendIntent.setType(context.getContentResolver().getType(uri));
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        if (runtimeExtras != null) {
            sendIntent.putExtras(runtimeExtras);
        }
        return sendIntent;
    }

    private String fileProviderAuthority() {
        return context.getPackageName() + ".garlador_file_provider";
    }

    /**
     * Saves a share locally, replacing a stored share with the same id.
     */
    public void saveShare(@Nullable Share share) {
        if (share != null) {
            upsertShare(share);
        }
    }

    /**
     * Loads every stored share, replaces the first entry with the same share id whose referral
     * code is non-null, or appends when none matches, then rewrites the whole set.
     */
    private void upsertShare(Share share) {
        List<Share> shares = loadShares();
        boolean saved = false;
        for (int i = 0; i < shares.size(); i++) {
            if (shares.get(i).getReferralCode() != null && shares.get(i).getShareId().equals(share.getShareId())) {
                saved = true;
                shares.set(i, share);
                break;
            }
        }
        if (!saved) {
            shares.add(share);
        }
        storeShares(shares);
    }

    private List<Share> loadShares() {
        // A missing key yields an empty set; entries that fail to parse or parse to null are
        // skipped, so one bad entry does not lose the rest. The order of stored shares is not
        // kept, since they live in a set.
        Set<String> shareStrings = preferences.getStringSet(SHARES_KEY, Collections.emptySet());
        List<Share> shares = new ArrayList<>();
        for (String shareString : shareStrings) {
            try {
                Share share = gson.fromJson(shareString, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonParseException e) {
                Logger.debug("Local share JSON was malformed, skipping it");
            }
        }
        return shares;
    }

    private void storeShares(@Nullable List<Share> shares) {
        if (shares != null) {
            // In a HashSet, shares with identical JSON collapse into one entry, and shares without
            // a referral code are left out; apply() writes the preferences asynchronously.
            Set<String> shareStrings = new HashSet<>();
            for (Share share : shares) {
                if (share.getReferralCode() != null) {
                    shareStrings.add(gson.toJson(share));
                }
            }
            preferences.edit().putStringSet(SHARES_KEY, shareStrings).apply();
        }
    }

    /**
     * Returns the locally saved shares accepted by the filter and uploads them.
     */
    public List<Share> getShares(@Nullable final Garlador.ShareCallback callback, @Nullable final Garlador.ShareFilter filter) {
        // Exceptions from the filter are rethrown wrapped in WrappedException; the upload runs
        // only for a non-empty result, and the returned list is the filtered local copy, without
        // waiting for the upload.
        List<Share> loadedShares = loadShares();
        List<Share> shares = new ArrayList<>();
        if (filter != null) {
            for (Share share : loadedShares) {
                try {
                    if (filter.accept(share)) {
                        shares.add(share);
                    }
                } catch (RuntimeException e) {
                    throw new WrappedException(e);
                }
            }
        } else {
            shares.addAll(loadedShares);
        }

        if (shares.size() > 0) {
            uploadShares(shares, callback);
        }

        return shares;
    }

    private void uploadShares(final List<Share> shares, final Garlador.ShareCallback callback) {
        apiClient.updateShares(shares, new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> affectedShares) {
                notifyShares(affectedShares, callback);
            }
        });
    }

    /**
     * Each affected share is upserted first, so stored copies reflect the upload result before the
     * callback runs through GarladorUtils.runOnHandler.
     */
    private void notifyShares(final List<Share> affectedShares, final Garlador.ShareCallback callback) {
        for (Share affectedShare : affectedShares) {
            upsertShare(affectedShare);
        }
        if (callback != null) {
            GarladorUtils.runOnHandler(callback, new Runnable() {
                @Override
                public void run() {
                    callback.shares(affectedShares);
                }
            });
        }
    }

    /**
     * Keeps only the shares the filter rejects; rewriting the set also drops any share without a
     * referral code.
     */
    public void removeShares(Garlador.ShareFilter filter) {
        List<Share> shares = loadShares();
        List<Share> newShares = new ArrayList<>();
        for (Share share : shares) {
            if (!filter.accept(share)) {
                newShares.add(share);
            }
        }
        storeShares(newShares);
    }

    /**
     * Both success and failure mark the shares submitted, so queueUnsubmittedShares does not queue
     * them again.
     */
    @Override
    public void onSharesReceived(List<Share> shares) {
        markSharesUploaded(shares);
    }

    /**
     * After a failed GIF upload the recording is moved into the retry directory under the share
     * id, the name that reconcileRecordingFiles parses back.
     */
    @Override
    public void onGifUploadFailed(File recordingFile, Share share) {
        moveRecordingToShare(recordingFile, share);
    }

    @Override
    public void onSharesFailed(List<Share> shares) {
        markSharesUploaded(shares);
    }

    private void markSharesUploaded(List<Share> shares) {
        for (Share share : shares) {
            share.setIsSubmitted(true);
        }
        notifyShares(shares, null);
    }

    /**
     * Rename a temporary recording based on the captureConfig id to the locally cached shareId.
     * @param recordingFile The sequential recording path before renaming
     * @param share The share instance to rename the file to
     */
    void moveRecordingToShare(File recordingFile, Share share) {
        File sharesDir = GarladorUtils.retryDir(context);
        final String suffix = GarladorUtils.fileExtension(recordingFile);

        // Only files in the retry directory that end with the recording's extension are
        // considered.
        List<File> fileList = new ArrayList<File>(Arrays.asList(sharesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        })));
        List<File> sortedList = GarladorUtils.sortByModified(fileList, true);

        // Deletes from the head of the sorted list until one file is left, so 4 files lose 3; a
        // failed delete is only logged, and the file still leaves the list, so the loop always
        // ends.
        while (sortedList.size() >= 2) {
            File file = sortedList.remove(0);
            if (!file.delete()) {
                Logger.warn("Failed to delete file: %s", file.getAbsolutePath());
            }
        }

        // Finally, rename the file on disk.
        File newFile = new File(sharesDir.getAbsolutePath() + "/" + share.getShareId() + suffix);
        // A failed rename is only logged, and the recording keeps its old path.
        if (!recordingFile.renameTo(newFile)) {
            Logger.warn("Unable to rename " + recordingFile.getPath() + " to " + newFile.getPath());
        }
    }

    /**
     * Attach any orphaned local recordings to a Share instance which is saved in shared preferences.
     */
    void reconcileRecordingFiles() {
        File sharesDir = GarladorUtils.retryDir(context);
        File[] sharesDirFiles = sharesDir.listFiles();
        // For each file the first ShareFormat whose suffix ends its name is used; files matching
        // no format are skipped.
        for (File recordingFile : sharesDirFiles) {
            ShareFormat recordingFormat = null;
            for (ShareFormat format : ShareFormat.values()) {
                if (recordingFile.getName().endsWith(format.suffix)) {
                    recordingFormat = format;
                    break;
                }
            }
            if (recordingFormat == null) {
                continue;
            }
            // Removes every occurrence of the suffix, so a file named id plus suffix yields id.
            String shareId = recordingFile.getName().replace(recordingFormat.suffix, "");
            Share orphanedShare = null;
            // Shares are reloaded for every file, and when several share the id the last one in
            // the loaded list wins.
            List<Share> shares = loadShares();
            for (Share share : shares) {
                if (!share.getShareId().equals(shareId)) {
                    continue;
                }
                orphanedShare = share;
            }
            // With no saved share a new one is built whose referral code carries only the share id
            // and the preferences, so the upload can still address it.
            if (orphanedShare == null) {
                orphanedShare = new Share(null, null);
                orphanedShare.setReferralCode(new ReferralCode(null, shareId, preferences));
            }
            apiClient.uploadGif(context, recordingFormat, recordingFile, orphanedShare);
        }
    }

    /**
     * Queues any unsubmitted shares in shared preferences
     */
    void queueUnsubmittedShares() {
        List<Share> localShares = loadShares();
        for (Share share : localShares) {
            // Only shares not yet marked submitted are sent again.
            if (share.getIsSubmitted()) {
                continue;
            }
            apiClient.uploadShare(share);
        }
    }

    /**
     * Refreshes the package cache when at least five minutes have passed since the last refresh.
     */
    void periodicRefresh() {
        long elapsed = Clock.nowMillis() - lastRefreshTime;
        // Five minutes is 300000 ms; lastRefreshTime starts at 0, so the first call always
        // refreshes.
        if (elapsed >= 5 * 60 * 1000L) {
            packageCache.refresh();
            lastRefreshTime = Clock.nowMillis();
        }
    }

    /**
     * Besides recording the selection, sends a share-channel-selected event and queues a frecency
     * increment for this package and activity in the package cache.
     */
    @Override
    public void onChannelSelected(String packageName, String className) {
        // The package name, not the class name, is stored as the selected channel.
        setSelectedChannel(packageName);

        AnalyticsEvent event = new AnalyticsEvent("share-channel-selected", sessionProvider.getSessionId());
        event.payload.channel = packageName;
        Garlador.dispatchEvent(event);

        packageCache.queueFrecencyIncrement(packageName, className);
    }
}
