/*
 * Creates one process-wide Garlador instance in start() and routes recording, preview, sharing,
 * deep-link and debug calls through static methods to the collaborators that instance owns. The
 * constructor wires ApiClient callbacks back into this object and builds the Recorder,
 * SharingManager, LinkManager and SessionController. It also creates a NetworkMonitor that retries
 * queued shares and links when the network connects. runPostStartTasks then starts that monitor
 * and schedules cleanup once per instance. A trusted deep link that arrives before start is held
 * in a static field and handled at the end of start. Recording, sharing and colour-table defaults
 * live in static state elsewhere, so they can be set before start.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static facade over one process-wide instance. Most public entry points catch RuntimeException
 * and pass it to Logger.reportException, so calls made before start() are logged rather than
 * thrown; registerScoreChange, getNumberOfFrames and getFrameRate have no such guard and throw if
 * start() has not run.
 */
public class Garlador implements ApiClient.ShortCodeListener, ApiClient.EventsListener,
        ApiClient.ReferralCodeListener {

    @Keep
    public static void start(@NonNull Context context, @NonNull String apiKey) {
        // Delegates with no events listener, partner user id or device id.
        start(context, apiKey, null);
    }

    @Keep
    public static void start(@NonNull Context context, @NonNull String apiKey,
                             @Nullable OnEventsReceivedListener eventsListener) {
        // Delegates with no partner user id or device id.
        start(context, apiKey, eventsListener, null, null);
    }

    @Keep
    public static void start(@NonNull Context context, @NonNull String apiKey,
                             @Nullable OnEventsReceivedListener eventsListener,
                             @Nullable String partnerUserId, @Nullable String deviceId) {
        // Records whether this call built the instance, so runPostStartTasks runs only for the
        // call that won the race, after the class lock is released.
        final boolean init;
        final long started = System.nanoTime();
        try {
            // Double-checked locking: the unlocked check skips the lock once started, and the
            // locked re-check keeps two racing threads from both constructing. Because the field
            // is volatile, other threads see a fully constructed object.
            if (Garlador.instance == null) {
                synchronized (Garlador.class) {
                    if (Garlador.instance == null) {
                        Garlador.instance = new Garlador(context, apiKey, eventsListener,
                                                         partnerUserId, deviceId);
                        init = true;
                    } else {
                        init = false;
                    }
                }

                if (init) {
                    // Starts network monitoring and posts the cache and recording cleanup to
                    // background threads. This runs outside the synchronized block.
                    Garlador.instance.runPostStartTasks();
                }
            }

            // Process any pending deep link that arrived pre-start
            if (Garlador.pendingDeepLink != null) {
                // Runs on every start call, including repeat calls on an existing instance, so a
                // link saved in between is still delivered. handleDeepLink catches its own
                // RuntimeExceptions, so the field is cleared afterwards even if handling fails.
                Garlador.handleDeepLink(Garlador.pendingDeepLink);
                Garlador.pendingDeepLink = null;
            }
            // Elapsed time is measured from the nanoTime taken before the instance check, so it
            // includes construction and post-start scheduling.
            Logger.logTiming("start", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    public static boolean handleDeepLink(@Nullable Uri uri) {
        // Returns true only for a trusted URI handled by a live instance. A null URI, an untrusted
        // URI, a link saved for later and any runtime failure all return false.
        final long started = System.nanoTime();
        boolean handled = false;

        try {
            if (uri == null) {
                // noop
            } else if (!GarladorUtils.isTrustedDeepLink(uri)) {
                Log.d("Garlador", String.format(Locale.ENGLISH,
                    "Ignoring apparently non-Garlador Uri: %s", uri.toString()));
            } else if (Garlador.instance == null) {
                // Only one pending link is kept; a second trusted link before start overwrites the
                // first.
                Garlador.pendingDeepLink = uri;
                Logger.debug("Saving pre-start() url for later");
            } else {
                // Resolves the link against the current referral state and wraps it as a
                // LINK_CLICKED event that is not flagged as a first session.
                Event.ResolvedLink eventData = Event.parseLink(uri, instance.referralState);
                Event event = new Event(EventType.LINK_CLICKED, false /* isFirstSession */,
                                          eventData);

                // Replaces the instance's referral code with whatever the event data holds under
                // that key.
                instance.referralCode = (ReferralCode) event.getData().get("referralCode");
                // A link click begins a session tied to this URI before the event is published.
                instance.activityTracker.startSession(uri, true);
                // Routes the click through the same path as server events, so it gets the same log
                // annotations and reaches the developer listener.
                instance.onEventsReceived(Collections.singletonList(event));
                Logger.logTiming("handleDeepLink", started);

                handled = true;
            }
        } catch (RuntimeException e) {
            Logger.reportException(e);
            // Any failure after the checks reports the link as not handled.
            handled = false;
        }
        return handled;
    }

    @Keep
    public static void startRecording(@Nullable View view) {
        // Delegates with no recording config.
        startRecording(view, null);
    }

    @Keep
    public static void startRecording(@Nullable View view, @Nullable RecordingConfig config) {
        final long started = System.nanoTime();
        try {
            // Before start the instance is null; the resulting NullPointerException is caught and
            // reported like any other runtime failure.
            Garlador.instance.recorder.start(view, config);
            Logger.logTiming("startRecording", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    public static void stopRecording() {
        final long started = System.nanoTime();

        try {
            // The recorder is stopped before the share-target refresh, so the refresh sees the
            // stopped state.
            Garlador.instance.recorder.stop();

            // Above API 25 (N_MR1) the sharing manager refreshes its share targets if they are
            // stale; older versions skip this call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                Garlador.instance.sharingManager.periodicRefresh();
            }

            Logger.logTiming("stopRecording", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    public static void registerScoreChange() {
        // Counts one score change.
        registerScoreChange(1);
    }

    @Keep
    public static void registerScoreChange(int increment) {
        final long started = System.nanoTime();
        // Forwarded to the recorder, which accumulates the increment into the current recording.
        Garlador.instance.recorder.registerScoreChange(increment);
        Logger.logTiming("registerScoreChange", started);
    }

    @Keep
    @Nullable
    public static GifImageView renderPreviewOfGif() {
        // Uses the same "default" name that getNumberOfFrames and getFrameRate substitute for
        // null.
        return Garlador.renderPreviewOfGif("default");
    }

    @Keep
    @Nullable
    public static GifImageView renderPreviewOfGif(@Nullable String name) {
        GifImageView gifImageView = null;
        // Pauses before reading frames; pauseRecording reports its own errors, so it sits outside
        // this try. The timer starts after it, so the pause is not counted.
        Garlador.pauseRecording();
        final long started = System.nanoTime();
        try {
            PreviewData data = getPreviewDataForRecording(name);

            if (data != null) {
                String[] frames = data.getFramePaths();
                int lastFrameDelayMs = data.getLastFrameDelayMs();
                int playbackFrameRate = data.getPlaybackFrameRate();
                GifImageView preview = new GifImageView(Garlador.instance.appContext);
                // Every frame but the last is shown for 1000 / playbackFrameRate ms using integer
                // division. At 15 fps that is 66 ms per frame, and the last frame uses
                // lastFrameDelayMs instead. A rate of 0 throws ArithmeticException, which is
                // caught below and yields null.
                for (int i = 0; i < frames.length; i++) {
                    int delay;
                    if (i == frames.length - 1) {
                        delay = lastFrameDelayMs;
                    } else {
                        delay = 1000 / playbackFrameRate;
                    }
                    preview.addFrame(new File(frames[i]), delay);
                }
                Logger.logTiming("renderPreviewOfGif", started);
                gifImageView = preview;
            }
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }

        // Null when there is no instance, no preview data or any runtime failure. An empty frame
        // list produces an empty view, not null.
        return gifImageView;
    }

    @Keep
    public static int getNumberOfFrames(@Nullable String name) {
        // Null falls back to "default"; unlike the guarded methods, this throws if start has not
        // run.
        if (name == null) {
            name = "default";
        }
        return Garlador.instance.recorder.getNumberOfFrames(name);
    }

    @Keep
    public static int getFrameRate(@Nullable String name) {
        if (name == null) {
            name = "default";
        }
        return Garlador.instance.recorder.getFrameRate(name);
    }

    @Keep
    @Nullable
    public static PreviewData getPreviewDataForRecording(@Nullable String recordingName) {
        // Opens an instrumentation block that the finally clause closes on every path.
        Logger.instrument("preview");
        PreviewData data = null;

        try {
            Garlador instance = Garlador.getInstance();
            // Before start this returns null quietly, without reporting an exception.
            if (instance == null) {
                return null;
            }
            // Preview data is looked up by recording name and the current session id.
            data = instance.recorder.getPreviewData(recordingName, instance.sessionProvider.getSessionId());
        } catch (RuntimeException e) {
            Logger.reportException(e);
            // On failure this returns an empty preview instead of null. renderPreviewOfGif then
            // builds a view with zero frames.
            data = new PreviewData(new String[0], 10, 1000);
        } finally {
            // stopInstrumentation runs on every path, including the early return, so each
            // instrument("preview") is closed.
            Logger.stopInstrumentation();
        }

        return data;
    }

    @Keep
    public static int getMaxFrames() {
        // This getter and the setters below read and write process-wide RecordingConfig defaults
        // and need no instance, so they work before start.
        return RecordingConfig.getDefaultMaxFrames();
    }

    /**
     * @param maxFrames - the new max number of frames
     */
    @Keep
    public static void setMaxFrames(int maxFrames) {
        RecordingConfig.setDefaultMaxFrames(maxFrames);
    }

    @Keep
    public static int getFrameRate() {
        return RecordingConfig.getDefaultFrameRate();
    }

    /**
     * @param frameRate - the new frame rate
     */
    @Keep
    public static void setFrameRate(int frameRate) {
        RecordingConfig.setDefaultFrameRate(frameRate);
    }

    @Keep
    public static int getPlaybackFrameRate() {
        return RecordingConfig.getDefaultPlaybackFrameRate();
    }

    /**
     * @param frameRate - the new playback frame rate
     */
    @Keep
    public static void setPlaybackFrameRate(int frameRate) {
        RecordingConfig.setDefaultPlaybackFrameRate(frameRate);
    }

    @Keep
    public static int getLastFrameDelay() {
        return RecordingConfig.getDefaultLastFrameDelay();
    }

    /**
     * @param delay - the new delay in ms
     */
    @Keep
    public static void setLastFrameDelay(@IntRange(from = 0) int delay) {
        // IntRange is only a lint annotation; no bound is checked at runtime here.
        RecordingConfig.setDefaultLastFrameDelay(delay);
    }

    /**
     * @param resourceId - the drawable resource id of the overlay.
     */
    @Keep
    public static void setLastFrameOverlay(@DrawableRes int resourceId) {
        // Sets the overlay from a drawable resource; the String overload sets it from a URL
        // instead.
        RecordingConfig.setDefaultLastFrameOverlay(resourceId);
    }

    /**
     * @param overlayUrl - the url of the last frame overlay
     */
    @Keep
    public static void setLastFrameOverlay(@Nullable String overlayUrl) {
        RecordingConfig.setDefaultLastFrameOverlayUrl(overlayUrl);
    }

    @Keep
    public static double getPeakLocation() {
        return RecordingConfig.getDefaultPeakLocation();
    }

    /**
     * @param peakLocation - the location to use as peak, between 0 and 1
     */
    @Keep
    public static void setPeakLocation(@FloatRange(from = 0, to = 1) double peakLocation) {
        // FloatRange is only a lint annotation; values outside 0 to 1 are passed through
        // unchecked.
        RecordingConfig.setDefaultPeakLocation(peakLocation);
    }

    /**
     * @param keepRecordings - Whether or not to keep completed recordings.
     */
    @Keep
    public static void setKeepCompletedRecordings(boolean keepRecordings) {
        // The startup cleanup task reads this flag on the share thread to decide whether completed
        // recordings are deleted.
        Recorder.setKeepCompletedRecordings(keepRecordings);
    }

    @Keep
    public static void captureFrame(@Nullable View view) {
        captureFrame(view, null);
    }

    @Keep
    public static void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        final long started = System.nanoTime();
        try {
            // Captures a single frame with the optional per-call config; failures, including a
            // call before start, are reported, not thrown.
            Garlador.instance.recorder.captureFrame(view, config);
            Logger.logTiming("captureFrame", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    public static void pauseRecording() {
        final long started = System.nanoTime();

        try {
            // Same sequence as stopRecording: the recorder is paused first, then share targets are
            // refreshed on API levels above 25.
            Garlador.instance.recorder.pause();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                Garlador.instance.sharingManager.periodicRefresh();
            }

            Logger.logTiming("pauseRecording", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    public static void deleteRecording(@Nullable String name) {
        final long started = System.nanoTime();

        try {
            // The name is passed through unchanged; null is not replaced with "default" here.
            Garlador.instance.recorder.deleteRecording(name);

            Logger.logTiming("deleteRecording", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    @Nullable
    public static String getSharingText() {
        // Share text is static in SharingManager and works without an instance.
        return SharingManager.getShareText();
    }

    @Keep
    public static void setSharingText(@Nullable String text) {
        SharingManager.setShareText(text);
    }

    @Keep
    public static void setSharingStrategy(@NonNull SharingStrategy strategy) {
        SharingManager.setSharingStrategy(strategy);
    }

    @Keep
    public static void setGifColorTable(@NonNull GifColorTable colorTable) {
        // Writes the encoder's static table directly; it applies process-wide to later encodes.
        GifEncoder.colorTable = colorTable;
    }

    /**
     * The screen capture is stored as a process-wide recording default, so setCaptureMethod can run
     * before start().
     */
    static void setDefaultScreenCapture(@NonNull ScreenCapture screenCapture) {
        RecordingConfig.setDefaultScreenCapture(screenCapture);
    }

    @Keep
    public static void share() {
        // Delegates with a null config.
        Garlador.share(null);
    }

    @Keep
    public static void share(@Nullable ShareConfig shareConfig) {
        shareInternal(shareConfig, null);
    }

    /**
     * Package-private variant that also carries custom extras; the public share overloads pass
     * null extras.
     */
    static void shareInternal(@Nullable ShareConfig shareConfig, @Nullable Bundle customExtras) {
        Logger.instrument("share");
        try {
            // Pause the current recording
            Garlador.instance.recorder.pause();
            // Passes the stored sharing URL path, which falls back to the path from the API key
            // when none is stored.
            Garlador.instance.sharingManager.startShare(
                shareConfig,
                Garlador.instance.getSharingUrlPath(),
                null /* targetPackages */,
                customExtras);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        } finally {
            Logger.stopInstrumentation();
        }
    }

    @Keep
    public static void shareToMessenger() {
        shareToMessenger(null);
    }

    @Keep
    public static void shareToTwitter() {
        shareToTwitter(null);
    }

    @Keep
    public static void shareToMessages() {
        shareToMessages(null);
    }

    @Keep
    public static void shareToMail() {
        shareToMail(null);
    }

    @Keep
    public static void shareToMessenger(@Nullable ShareConfig shareConfig) {
        Logger.instrument("share");
        try {
            // Unlike shareInternal, this targeted share and the three below do not pause the
            // recorder first.
            Garlador.instance.sharingManager.shareToMessengers(shareConfig, Garlador.instance.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.reportException(e);
        } finally {
            Logger.stopInstrumentation();
        }
    }

    @Keep
    public static void shareToTwitter(@Nullable ShareConfig shareConfig) {
        Logger.instrument("share");
        try {
            Garlador.instance.sharingManager.shareToTwitter(shareConfig, Garlador.instance.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.reportException(e);
        } finally {
            Logger.stopInstrumentation();
        }
    }

    @Keep
    public static void shareToMessages(@Nullable ShareConfig shareConfig) {
        Logger.instrument("share");
        try {
            Garlador.instance.sharingManager.shareToMessaging(shareConfig, Garlador.instance.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.reportException(e);
        } finally {
            Logger.stopInstrumentation();
        }
    }

    @Keep
    public static void shareToMail(@Nullable ShareConfig shareConfig) {
        Logger.instrument("share");
        try {
            Garlador.instance.sharingManager.shareToEmail(shareConfig, Garlador.instance.getSharingUrlPath());
        } catch (RuntimeException e) {
            Logger.reportException(e);
        } finally {
            Logger.stopInstrumentation();
        }
    }

    @Keep
    @NonNull
    public static List<Share> getShares(@Nullable ShareCallback callback) {
        // Delegates with no filter.
        return getShares(callback, null);
    }

    @Keep
    @NonNull
    public static List<Share> getShares(@Nullable ShareCallback callback, @Nullable ShareFilter filter) {
        final long started = System.nanoTime();
        List<Share> shares;

        try {
            if (callback != null) {
                // new Handler() binds to the calling thread's Looper, and this handler is stored
                // for developer callbacks. On a thread without a Looper it throws a
                // RuntimeException, which the catch turns into an empty list.
                DeveloperCallback.callbackHandler.set(new Handler());
            }
            shares = Garlador.instance.sharingManager.getShares(callback, filter);
            Logger.logTiming("getShares", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
            // The fallback is an empty, mutable list, so the method keeps its NonNull contract on
            // failure.
            shares = new ArrayList<Share>();
        }

        return shares;
    }

    @Keep
    public static void deleteShares(@NonNull ShareFilter filter) {
        final long started = System.nanoTime();
        try {
            Garlador.instance.sharingManager.removeShares(filter);
            Logger.logTiming("deleteShares", started);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    public static void setShareListener(@Nullable ShareListener listener) {
        // Does nothing when no ShareResultHandler instance is set; the constructor installs one as
        // its last step.
        ShareResultHandler handler = ShareResultHandler.getInstance();
        if (handler != null) {
            handler.setShareListener(listener);
        }
    }

    @Nullable
    String getSharingUrlPath() {
        // A stored server path takes precedence; otherwise this returns the path parsed from the
        // API key credentials.
        return sharedPreferences.getString("garlador-sharing-URL-path", defaultSharingUrlPath);
    }

    void storeSharingUrlPath(@Nullable String urlPath) {
        // Storing null through putString removes the key, so the next read falls back to the
        // default path. apply writes asynchronously but updates the in-memory value at once.
        sharedPreferences.edit().putString("garlador-sharing-URL-path", urlPath).apply();
    }

    @Keep
    public static void resetIdentity() {
        // Only the constructor reads this flag, so it takes effect only if set before the instance
        // is created.
        resetIdentityRequested = true;
    }

    static void dispatchEvent(@NonNull OutgoingEvent event) {
        // No guard: before start this throws NullPointerException to the caller.
        instance.linkManager.dispatch(event);
    }

    static void registerLinkListener(@NonNull LinkListener listener) {
        instance.linkManager.addLinkListener(listener);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public ApiClient interface methods
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onShortCodeReceived(@Nullable String urlPath) {
        // Short codes from the server replace the sharing URL path used by every share call.
        storeSharingUrlPath(urlPath);
    }

    @Override
    public void onEventsReceived(@NonNull final List<Event> events) {
        // Computed once and recorded as an annotation on each event.
        boolean hasListener = (eventsListener != null);

        for (Event event : events) {
            // Each event's annotations form one instrumentation block, closed by
            // stopInstrumentation at the end of the iteration.
            Logger.annotateInt("notification", 1);
            Logger.annotate("type", event.type.toString());
            Logger.annotate("createdAt", GarladorUtils.formatDate(event.getCreatedAt()));
            Logger.annotateBoolean("isFirstSession", event.isFirstSession());
            Logger.annotate("url", event.getUrl());

            ReferralCode referralCode = event.getReferralCode();
            if (referralCode != null) {
                Logger.annotate("referralCode", referralCode.toString());
            }

            Logger.annotate("senderUserId", event.getSenderUserId());
            Logger.annotate("receiverUserId", event.getReceiverUserId());
            Logger.annotateBoolean("hasListener", hasListener);
            Logger.stopInstrumentation();
        }

        if (eventsListener != null) {
            // The listener is invoked through runOnHandler with the same list instance; log
            // annotations happen first on the calling thread.
            GarladorUtils.runOnHandler(eventsListener, new Runnable() {
                @Override
                public void run() {
                    eventsListener.onEventsReceived(events);
                }
            });
        }
    }

    @Override
    public void onReferralCodeUpdated(@NonNull final String referralLink) {
        // Updates the in-memory referral state first, then persists the link under its preference
        // key.
        referralState.setLink(referralLink);
        sharedPreferences.edit().putString("garlador-referral-link", referralLink).apply();

        // lock guards userIdListener. The listener is one-shot: it receives the link and is
        // cleared inside the same lock on the handler thread.
        synchronized (lock) {
            if (userIdListener != null) {
                GarladorUtils.runOnHandler(userIdListener, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            userIdListener.onUserIdReceived(referralLink);
                            userIdListener = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Installed through setShareListener and forwarded to ShareResultHandler.
     */
    @Keep
    public interface ShareListener extends DeveloperCallback {
        void didCompleteShare();
        void didPossiblyCompleteShare();
        void didDismissShare();
    }

    /**
     * Passed to start; it receives each event batch, including synthesized link-click events.
     */
    @Keep
    public interface OnEventsReceivedListener extends DeveloperCallback {
        void onEventsReceived(@NonNull List<Event> sharingEvents);
    }

    /**
     * Passed to getShares; it is a DeveloperCallback, and getShares stores a handler from the
     * calling thread for callbacks.
     */
    @Keep
    public interface ShareCallback extends DeveloperCallback {
        void shares(@NonNull List<Share> shares);
    }

    /**
     * Used by getShares to select shares and by deleteShares to choose which to remove.
     */
    @Keep
    public interface ShareFilter {
        boolean accept(@NonNull Share share);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private constructor and internals
    ////////////////////////////////////////////////////////////////////////////

    private static volatile Garlador instance;
    /**
     * Set by handleDeepLink when no instance exists and consumed at the end of start.
     */
    private static Uri pendingDeepLink;
    /**
     * Consumed by the constructor, where it regenerates the device identifier and resets to false.
     */
    private static boolean resetIdentityRequested = false;

    /**
     * Guards userIdListener between the network callback thread and the handler thread that
     * delivers it.
     */
    private final Object lock = new Object();
    /**
     * Parsed once from the API key; getSharingUrlPath falls back to it.
     */
    private final String defaultSharingUrlPath;

    private OnUserIdReceivedListener userIdListener;
    /**
     * Set by handleDeepLink from the event data of each trusted link.
     */
    private ReferralCode referralCode;
    @NonNull private Context appContext;
    @NonNull private final SharedPreferences sharedPreferences;
    @Nullable private final OnEventsReceivedListener eventsListener;
    @NonNull private final ReferralCodeFactory referralState;
    @NonNull private final Recorder recorder;
    @NonNull private final ApiClient apiClient;
    @NonNull private final LinkManager linkManager;
    /**
     * Fed by the activity lifecycle callbacks registered in the constructor, and told about link
     * sessions by handleDeepLink.
     */
    @NonNull private final SessionController activityTracker;
    @NonNull private final SharingManager sharingManager;
    @NonNull private final SessionIdHolder sessionProvider;
    @NonNull private final NetworkMonitor networkMonitor;

    /**
     * Initializes a Garlador instance
     * @param context      - a context, typically an Application instance or Activity
     * @param apiKey       - the API key
     * @param eventsListener - a listener for new Garlador events
     */
    private Garlador(@NonNull Context context, @NonNull String apiKey,
                    @Nullable OnEventsReceivedListener eventsListener,
                    @Nullable String userId, @Nullable String deviceId) {
        // Logging is configured first so later construction steps can log.
        Logger.setPackageName(context.getPackageName());
        Logger.setNativeDebugLogger();

        // The API key supplies the app id, app secret and default sharing URL path.
        Credentials creds = Credentials.parse(apiKey);
        defaultSharingUrlPath = creds.getSharingUrlPath();

        // Holds the application context rather than the passed context, so a passed Activity is
        // not kept by the instance.
        appContext = context.getApplicationContext();
        Logger.setAppContext(appContext);
        sharedPreferences = GarladorUtils.preferences(context);
        referralState = new ReferralCodeFactory(sharedPreferences);

        // This one Gson instance is shared by the recording store, API client, link manager,
        // sharing manager and package cache.
        Gson gson = GarladorUtils.createGson(appContext, referralState);
        RecordingStore recordingStore = new RecordingStore(appContext, gson);
        recorder = new Recorder(appContext, recordingStore);

        DeviceIdentifier deviceIdentifier = new DeviceIdentifier(context);
        // A resetIdentity call made before start regenerates the device identifier once.
        if (resetIdentityRequested) {
            deviceIdentifier.regenerate();
            resetIdentityRequested = false;
        }

        // Restores the stored clock offset, with 0 when none has been stored.
        long localTimeOffset = sharedPreferences.getLong("garlador-local-time-offset", 0);
        Clock.setLocalTimeOffset(localTimeOffset);

        String packageName = appContext.getPackageName();
        // Falls back to "NA" when package info cannot be read.
        String versionName = "NA";
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) { /* Do nothing */ }

        // The base URL can be overridden through the garlador.baseUrl system property.
        apiClient = new ApiClient(creds.getAppId(), creds.getAppSecret(), deviceIdentifier,
                                          System.getProperty("garlador.baseUrl", "https://api.sdk-backend.example"), packageName, versionName,
                                          userId, deviceId, gson);
        // Callbacks are wired before runPostStartTasks starts any network activity.
        apiClient.setEventsListener(this);
        apiClient.setReferralListener(this);
        apiClient.setShortCodeListener(this);
        Logger.setSubmitter(apiClient);

        linkManager = new LinkManager(context, apiClient, gson);
        sessionProvider = new SessionIdHolder();
        sharingManager = new SharingManager(appContext, referralState, recordingStore, recorder, apiClient, gson,
                                    PackageCache.create(context, gson), sessionProvider);

        // Creates a callback handler on the thread calling start only when there is a listener to
        // deliver to.
        if (eventsListener != null) {
            DeveloperCallback.callbackHandler.set(new Handler());
        }
        this.eventsListener = eventsListener;
        // On each connection, unsubmitted shares are queued, recording files reconciled and
        // pending link dispatches retried. The monitor also serves as the API client's retry
        // scheduler.
        networkMonitor = new NetworkMonitor(appContext, new NetworkMonitor.Listener() {
            @Override
            public void onConnected() {
                sharingManager.queueUnsubmittedShares();
                sharingManager.reconcileRecordingFiles();
                linkManager.retryPending();
            }
        });
        apiClient.setRetryScheduler(networkMonitor);

        activityTracker = new SessionController(appContext, linkManager, recorder, sessionProvider);
        GarladorLifecycleCallbacks lifecycleCallbacks = new GarladorLifecycleCallbacks(activityTracker);
        ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleCallbacks);

        if (context instanceof Activity) {
            // Replay the lifecycle callbacks for the activity that is already running
            Activity activity = (Activity) context;
            // Replays the created, started and resumed callbacks in that order with a null saved
            // state.
            lifecycleCallbacks.onActivityCreated(activity, null);
            lifecycleCallbacks.onActivityStarted(activity);
            lifecycleCallbacks.onActivityResumed(activity);
        }

        String hostAppVersion = getAppVersion(context);
        // A null version leaves the link listener's host app version unset.
        if (hostAppVersion != null) {
            LinkListener.setHostAppVersion(hostAppVersion);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Registered only on API 22 and later, the level that added chooser callbacks
            // reporting the selected target.
            appContext.registerReceiver(new IntentSelectedReceiver(sharingManager),
                                    new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        }

        // Installed last; until then setShareListener has no handler to update.
        ShareResultHandler.setInstance(new ShareResultHandler(linkManager, sharingManager, sessionProvider));
    }

    private void runPostStartTasks() {
        // Starts connectivity monitoring; cleanup runs on the API client's task thread and the
        // share thread, off the caller's thread.
        networkMonitor.start();

        apiClient.postTask(new Runnable() {
            @Override
            public void run() {
                GarladorUtils.deleteFiles(GarladorUtils.getStaleCacheFiles(appContext));
            }
        });

        sharingManager.postToShareThread(new Runnable() {
            @Override
            public void run() {
                // Completed recordings are deleted unless keeping them was enabled, and expired
                // recording files are deleted in either case.
                if (!Recorder.isKeepingCompletedRecordings()) {
                    GarladorUtils.deleteCompletedRecordings(appContext.getApplicationContext());
                }

                GarladorUtils.deleteFiles(GarladorUtils.getExpiredRecordingFiles(appContext));
            }
        });
    }

    @Nullable
    private String getAppVersion(@NonNull Context context) {
        // Returns null when the package cannot be found, after logging a warning.
        final PackageManager pm = context.getPackageManager();
        String version = null;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
        }
        return version;
    }

    /**
     * Interface listener for a userId event
     */
    @Keep
    public interface OnUserIdReceivedListener extends DeveloperCallback {
        void onUserIdReceived(@NonNull String partnerUserId);
    }

    @Nullable
    static Garlador getInstance() {
        // Null until start has constructed the instance.
        return instance;
    }

    /**
     * @param debugEnabled if true, debug mode is enabled.
     */
    @Keep
    public static void setDebug(boolean debugEnabled) {
        // Toggles Logger output; needs no instance.
        Logger.setEnabled(debugEnabled);
    }

    @Keep
    public static void submitDebugData(@Nullable String email) {
        // Hands debug data to Logger with the optional email; Logger sends through the API client
        // only after start sets it as submitter.
        Logger.submitDebugData(email);
    }

    @Keep
    public static void initCapture(int w, int h, @NonNull String path) {
        // Passes the width, height and path straight to the native layer.
        JNI.initCapture(w, h, path);
    }

    @Keep
    public static void initRenderThread() {
        JNI.initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }

    @Keep
    public enum CaptureMethod {
        VIEW,
        OPENGL
    }

    /**
     * @param captureMethod - the method used to capture frames
     */
    @Keep
    public static void setCaptureMethod(CaptureMethod captureMethod) {
        // A null argument throws NullPointerException from the switch. The default branch is not
        // reached with the two current constants.
        switch (captureMethod) {
            case OPENGL:
                Garlador.setDefaultScreenCapture(new OpenGLScreenCapture());
                break;
            case VIEW:
                Garlador.setDefaultScreenCapture(new DefaultScreenCapture());
                break;
            default:
                break;
        }
    }
}
