package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The configuration Object used when overriding the recording and capture settings.
 */
public final class RecordingConfig {
    /**
     * The id of the recording. Recordings with different ids are kept apart and use their own configuration.
     */
    private String recordingId = "default";

    /**
     * The maximum number of frames that should be captured at a time.
     */
    private int maxFrames = defaultMaxFrames;

    /**
     * The number of frames that should be captured per second.
     */
    private int frameRate = defaultFrameRate;

    /**
     * The frame rate used when replaying the recording. If not set explicitly this is calculated as the {@link #getFrameRate() frame rate} + 20%
     */
    private int playbackFrameRate = defaultPlaybackFrameRate;

    /**
     * How many frames are captured per second by default
     */
    private static int defaultFrameRate;

    /**
     * The default playback frame rate
     */
    private static int defaultPlaybackFrameRate;

    /**
     * The delay in milliseconds between the second-to-last frame and the last frame in the animation.
     */
    private int lastFrameDelay = defaultLastFrameDelay;

    /**
     * What percentage into the recording is the most "interesting" or "funny" part. Defaults to 0.7.
     */
    private double peakLocation = defaultPeakLocation;

    /**
     * The overflow strategy, resolved when the config is built.
     */
    private OverflowStrategy overflowStrategy;

    /**
     * Cropping rectangle which represents how much of the screen is captured.
     */
    private Rect cropRect;

    /**
     * Screen capture shared by all recording configs.
     */
    private static ScreenCapture screenCapture = new DefaultScreenCapture();

    /**
     * A user definable overlay that is shown on the final frame of each capture. 0 if not set.
     */
    private int lastFrameOverlay = defaultLastFrameOverlay;

    /**
     * A local URL to the user definable overlay image that is shown in the last frame of each capture.
     */
    private String lastFrameOverlayUrl = defaultLastFrameOverlayUrl;

    /**
     * Whether new frames are forced in.
     *
     * <p>Default value is false.</p>
     */
    private boolean forceAdd = defaultForceAdd;


    /** Keeps track of whether the default playback frame rate is overridden or not. Only {@link #initDefaults()} sets it back to false.
     * */
    private static final AtomicBoolean playbackFrameRateOverridden =  new AtomicBoolean(false);

    /** The default maximum number of frames until a recording overflows */
    private static int defaultMaxFrames;

    /**
     * The default frame delay between the second last and last frame.
     */
    private static int defaultLastFrameDelay;

    /**
     * The default position of the peak
     */
    private static double defaultPeakLocation;

    /**
     * The default strategy used on overflow.
     */
    private static String defaultOverflowStrategyName;

    // Keeps track of whether the playback frame rate of this config is set explicitly.
    private final AtomicBoolean playbackFrameRateSet = new AtomicBoolean(false);

    /**
     * The default for {@link #forceAdd(boolean)}.
     */
    private static boolean defaultForceAdd;

    /**
     * The default last frame overlay to be used in every capture.
     */
    private static int defaultLastFrameOverlay;

    /**
     * The default last frame overlay url to be used in every capture.
     */
    private static String defaultLastFrameOverlayUrl;

    static {
        // Every default is assigned here when the class loads, before any instance field
        // initializer reads it.
        initDefaults();
    }

    /**
     * Restores all defaults to their initial values.
     */
    static void initDefaults() {
        // These values are also what a call to this method restores later, so a test or a reset
        // returns to exactly this state.
        RecordingConfig.defaultMaxFrames = 50;
        RecordingConfig.defaultFrameRate = 10;
        RecordingConfig.defaultPlaybackFrameRate = 12;
        playbackFrameRateOverridden.set(false);
        RecordingConfig.defaultLastFrameDelay = 1000;
        RecordingConfig.defaultPeakLocation = 0.7;
        RecordingConfig.defaultOverflowStrategyName = OverflowStrategy.LATEST;
        RecordingConfig.defaultForceAdd = false;
        RecordingConfig.defaultLastFrameOverlay = 0;
        // A null overlay URL together with overlay 0 makes toString report lastFrameOverlay=false.
        RecordingConfig.defaultLastFrameOverlayUrl = null;
    }

    /**
     * @see #maxFrames(int)
     */
    static void setDefaultMaxFrames(int defaultMaxFrames) {
        RecordingConfig.defaultMaxFrames = defaultMaxFrames;
    }

    /**
     * @see #frameRate(int)
     */
    static void setDefaultFrameRate(int defaultFrameRate) {
        // Values below 1 are clamped rather than rejected, so the default frame rate is always at
        // least 1.
        if (defaultFrameRate < 1) {
            Logger.warn("Attempted to set default frame rate less than 1, setting to 1");
            RecordingConfig.defaultFrameRate = 1;
            // The derived default playback rate follows the new frame rate unless a default
            // playback rate was set explicitly.
            updateDefaultPlaybackFrameRate();
        } else {
            RecordingConfig.defaultFrameRate = defaultFrameRate;
            updateDefaultPlaybackFrameRate();
        }
    }

    /**
     * @see #playbackFrameRate(int)
     */
    static void setDefaultPlaybackFrameRate(int defaultPlaybackFrameRate) {
        // The override flag is set before the clamp, so even a rejected value stops the playback
        // default from tracking the frame rate again.
        playbackFrameRateOverridden.set(true);
        if (defaultPlaybackFrameRate < 1) {
            Logger.warn("Attempted to set default playback frame rate less than 1, setting to 1");
            RecordingConfig.defaultPlaybackFrameRate = 1;
        } else {
            RecordingConfig.defaultPlaybackFrameRate = defaultPlaybackFrameRate;
        }
    }

    /**
     * @see #lastFrameDelay(int)
     */
    static void setDefaultLastFrameDelay(int defaultLastFrameDelay) {
        if (defaultLastFrameDelay < 0) {
            Logger.warn("Attempted to set default last frame delay to less than 0, setting to 0");
            RecordingConfig.defaultLastFrameDelay = 0;
        } else {
            RecordingConfig.defaultLastFrameDelay = defaultLastFrameDelay;
        }
    }

    /**
     * @see #lastFrameOverlay(int)
     */
    static void setDefaultLastFrameOverlay(@DrawableRes int defaultLastFrameOverlay) {
        RecordingConfig.defaultLastFrameOverlay = defaultLastFrameOverlay;
    }

    /**
     * @see #lastFrameOverlayUrl(String)
     */
    static void setDefaultLastFrameOverlayUrl(String defaultLastFrameOverlayUrl) {
        RecordingConfig.defaultLastFrameOverlayUrl = defaultLastFrameOverlayUrl;
    }

    /**
     * @see #peakLocation(double)
     */
    static void setDefaultPeakLocation(double defaultPeakLocation) {
        // Out-of-range values are dropped and the previous default stays, unlike the instance
        // setter, which clamps to 0 or 1.
        if (defaultPeakLocation < 0.0 || defaultPeakLocation > 1.0) {
            Logger.debug("Attempted to set default peak location to less than 0 or greater than 1, ignoring");
        } else {
            RecordingConfig.defaultPeakLocation = defaultPeakLocation;
        }
    }

    /**
    * Provide a custom screen capture
     *
    */
    static void setDefaultScreenCapture(@NonNull ScreenCapture screenCapture) {
        RecordingConfig.screenCapture = screenCapture;
    }

    /**
     * A config holding the current defaults, with the "default" id.
     */
    static RecordingConfig getDefault() {
        return new RecordingConfig();
    }

    static int getDefaultMaxFrames() {
        return defaultMaxFrames;
    }

    static int getDefaultFrameRate() {
        return defaultFrameRate;
    }

    static int getDefaultPlaybackFrameRate() {
        return defaultPlaybackFrameRate;
    }

    static int getDefaultLastFrameDelay() {
        return defaultLastFrameDelay;
    }

    static double getDefaultPeakLocation() {
        return defaultPeakLocation;
    }

    String getRecordingId() {
        return recordingId;
    }

    Rect getCropRect() {
        return cropRect;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    /**
     * A delay of 0 falls back to one frame interval; at 10 fps this gives 1000 / 10 = 100 ms.
     * frameRate is never below 1 here, so the division is safe.
     */
    int getLastFrameDelay() {
        if (lastFrameDelay == 0) {
            return 1000 / frameRate;
        } else {
            return lastFrameDelay;
        }
    }

    double getPeakLocation() {
        return peakLocation;
    }

    OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    static ScreenCapture getScreenCapture() {
        return screenCapture;
    }

    boolean isForceAdd() {
        return forceAdd;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    String getLastFrameOverlayUrl() {
        return lastFrameOverlayUrl;
    }

    int getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    /**
     * Configures a unique id for each recording.
     * @param id Defaults to "default"
     * @return The config itself
     */
    @Keep
    public RecordingConfig id(@Nullable String id) {
        // A null id becomes "default", so getRecordingId never returns null.
        if (id == null) {
            Logger.warn("Attempted to set null recordingId, setting to default");
            this.recordingId = "default";
        } else {
            this.recordingId = id;
        }

        return this;
    }

    /**
     * The delay in milliseconds between the second-to-last frame and the last frame in the animation.
     *
     * @param delay Defaults to 1000 milliseconds (1 second)
     * @return The config itself
     */
    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int delay) {
        if (delay < 0) {
            Logger.warn("Attempted to set last frame delay less than 0, setting to 0");
            delay = 0;
        }

        this.lastFrameDelay = delay;
        return this;
    }

    /**
     * The maximum number of frames that will be captured during a recording. When frames exceed this number, the recording will overflow.
     *
     * @param maxFrames The maxFrames used when capturing this recording. Defaults to 50
     * @return The config itself
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 2) int maxFrames) {
        // At least two frames are kept; smaller values are raised to 2.
        if (maxFrames < 2) {
            Logger.warn("Attempted to set max frames to less than 2, setting to 2");
            this.maxFrames = 2;
        } else {
            this.maxFrames = maxFrames;
        }

        return this;
    }

    /**
     * The frame rate used by the playback of the recording.
     *
     * @param frameRate The playback frame rate. By default it is the {@link #frameRate(int)} + 20%
     * @return The config itself
     */
    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int frameRate) {
        // Marking the rate as explicit happens first, so later frameRate calls no longer recompute
        // it, even when the value given here was clamped.
        playbackFrameRateSet.set(true);

        if (frameRate < 1) {
            Logger.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
        } else {
            this.playbackFrameRate = frameRate;
        }

        return this;
    }

    /**
     * What percentage into the recording is the most "interesting" or "funny" part. Defaults to 0.7.
     *
     * @param location The location of the peak of the recording relative to the total recording. Value must be in the range [0, 1]. By default 0.7 is used.
     * @return The config itself
     */
    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0, to = 1) double location) {
        // Values outside [0, 1] are clamped to the nearest bound.
        if (location < 0.0) {
            Logger.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0.0;
        } else if (location > 1.0) {
            Logger.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1.0;
        } else {
            this.peakLocation = location;
        }

        return this;
    }

    /**
     * The number of frames that should be captured per second. If playback framerate isn't explicitly set, it will be set to that value + 20%.
     *
     * @param frameRate The frameRate used when capturing this recording.
     * @return The config itself
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        // Frame rates below 1 are clamped to 1. The playback rate is then recomputed unless it was
        // set explicitly.
        if (frameRate < 1) {
            Logger.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
            updatePlaybackFrameRate();
        } else {
            this.frameRate = frameRate;
            updatePlaybackFrameRate();
        }
        return this;
    }

    /**
     * Cropping rectangle which represents how much of the screen is captured. The initial value is null.
     *
     * @param rectangle The area of the screen capture.
     * @return The config itself
     */
    @Keep
    public RecordingConfig cropRect(@Nullable Rect rectangle) {
        this.cropRect = rectangle;
        return this;
    }

    /**
     * The action to take once the capturing limit of the recording is reached.
     *
     * @param overflowStrategyName the overflow strategy name
     * @return The config itself
     * @see OverflowStrategy
     */
    @Keep
    public RecordingConfig overflowStrategy(@NonNull String overflowStrategyName) {
        // Only the name is stored here; it is turned into a strategy when build is called.
        this.overflowStrategyName = overflowStrategyName;
        return this;
    }

    /**
     * A local URL to the user definable overlay image that is shown in the last frame of each capture.
     *
     * @param lastFrameOverlayUrl URL of the overlay image
     * @return The config itself
     */
    @Keep
    public RecordingConfig lastFrameOverlayUrl(String lastFrameOverlayUrl) {
        this.lastFrameOverlayUrl = lastFrameOverlayUrl;
        return this;
    }

    /**
     * Use this method to set the last frame overlay if you have a local image (in your {@code res/} directory) you want to use.
     *
     * @param lastFrameOverlay drawable resource id of the overlay image
     * @return The config itself
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }

    /**
     * Forces new snapshots to be added.
     *
     * Default: false
     *
     * @param force whether to force new snapshot
     * @return The config itself
     */
    @Keep
    public RecordingConfig forceAdd(boolean force) {
        this.forceAdd = force;
        return this;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the number formatting the same on every device locale. The last
        // flag is true if either kind of overlay is set.
        return String.format(
                Locale.ENGLISH,
                "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", cropRect=%s, lastFrameOverlay=%b)",
                recordingId, maxFrames, lastFrameDelay, frameRate, playbackFrameRate, overflowStrategyName, cropRect, lastFrameOverlay != 0 || lastFrameOverlayUrl != null
        );
    }

    /**
     * Resolves the overflow strategy and builds the capture config
     *
     * @param context Application context used to build the overflow strategy
     * @return a capture config built from this config
     */
    CaptureConfig build(Context context) {
        // The strategy is resolved at this point, so getOverflowStrategy returns null until build
        // has run.
        this.overflowStrategy = OverflowStrategy.create(context, overflowStrategyName);
        return new CaptureConfig(this);
    }

    /**
     * Declared after the other fields, but it is still initialized before the constructor body
     * runs, from the static default.
     */
    private String overflowStrategyName = defaultOverflowStrategyName;

    public RecordingConfig() {
    }

    private static void updateDefaultPlaybackFrameRate() {
        // we are not overriding
        if( !playbackFrameRateOverridden.get()) {
            // For example, a default frame rate of 10 gives round(12.0) = 12, which is the initial
            // default, and 7 gives round(8.4) = 8.
            defaultPlaybackFrameRate = Math.round(1.2F * defaultFrameRate);
        }
    }

    private void updatePlaybackFrameRate() {
        // we are not overriding
        if( !playbackFrameRateSet.get()) {
            // For example, a frame rate of 15 gives round(18.0) = 18 fps for playback.
            playbackFrameRate = Math.round(1.2F * frameRate);
        }
    }

}
