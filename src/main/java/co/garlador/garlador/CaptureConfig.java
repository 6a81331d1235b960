package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Contains recording configuration and the logic for concurrently
 * capturing frames.
 *
 * Note that the run() method in FrameCaptureTask can be called on any
 * thread. Please make sure any data accessed from those threads are
 * properly synchronized.
 */
class CaptureConfig implements ScreenCapture.SizeListener {

    @SerializedName("identifier")
    private final String identifier;

    @SerializedName("cropRect")
    private final Rect cropRect;

    @SerializedName("targetFrameRate")
    private final int targetFrameRate;

    @SerializedName("frameRate")
    private int frameRate;

    @SerializedName("targetPlaybackFrameRate")
    private final int targetPlaybackFrameRate;

    @SerializedName("lastFrameDelay")
    private final int lastFrameDelay;

    @SerializedName("maxFrames")
    private final int maxFrames;

    private final transient FpsMeter fpsMeter;


    @SerializedName("peakLocation")
    private double peakLocation;

    @SerializedName("overflowStrategy")
    private final OverflowStrategy overflowStrategy;

    @SerializedName("lastFrameOverlayUrl")
    private String lastFrameOverlayUrl;

    @SerializedName("lastFrameOverlayImage")
    private int lastFrameOverlayImage;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    @SerializedName("dateFinished")
    private Date dateFinished;

    @SerializedName("dateCreated")
    private Date dateCreated;

    private static final Handler handler = GarladorUtils.createBackgroundHandler("CaptureScheduler");

    private transient ScreenCapture screenCapture;

    /**
     * A pool of Runnable instances for capturing frames, so we don't
     * unnecessarily allocate memory every frame.
     */
    private final transient ArrayBlockingQueue<FrameCaptureTask> frameTasks = new ArrayBlockingQueue<>(3);

    private CaptureConfig(@NonNull RecordingConfig config, boolean begin) {
        this.identifier = config.getRecordingId();
        this.cropRect = config.getCropRect();
        this.targetFrameRate = config.getFrameRate();
        this.frameRate = targetFrameRate;
        this.targetPlaybackFrameRate = config.getPlaybackFrameRate();
        this.lastFrameDelay = config.getLastFrameDelay();
        this.maxFrames = config.getMaxFrames();
        this.fpsMeter = new FpsMeter(this.maxFrames);
        this.peakLocation = config.getPeakLocation();
        this.overflowStrategy = config.getOverflowStrategy();
        this.lastFrameOverlayUrl = config.getLastFrameOverlayUrl();
        this.lastFrameOverlayImage = config.getLastFrameOverlay();

        // Must run before onSizeChanged, which reads screenCapture. It also registers this as the
        // size listener, so later size changes update width and height.
        this.setScreenCapture(RecordingConfig.getScreenCapture());
        this.onSizeChanged(this.screenCapture.getWidth(),
                this.screenCapture.getHeight());

        fillTaskPool();
        if (begin) {
            begin();
        }
    }

    /**
     * Creates a config with default values without starting it.
     */
    CaptureConfig() {
        // Passes begin=false, so dateCreated stays null and overflowStrategy.configure is not
        // called.
        this(new RecordingConfig(), false);
    }

    CaptureConfig(RecordingConfig config) {
        this(config, true);
    }

    private void begin() {
        this.dateCreated = new Date();
        this.dateFinished = null;
        overflowStrategy.configure(this);
    }

    /**
     * Captures a frame. As the frame capture is done asynchronously,
     * some frames may be discarded.
     */
    public void captureFrame(@Nullable View view, boolean forceAdd) {
        // poll() does not block. If all three pooled tasks are still in flight, the frame is
        // dropped. A task goes back into the pool at the end of its own run().
        final FrameCaptureTask task = frameTasks.poll();
        if (task == null) {
            Logger.debug("No available runnables, discarding frame");
            return;
        }
        task.setFrame(view, forceAdd);
        screenCapture.post(task);
    }

    /**
     * Picks a scale for captured frames. It starts at 0.5, or 0.25 when the longer side exceeds
     * 1500, unless a scaled side would fall under 200. For 1920x1080 that gives 0.25, which yields
     * 480x270, so 0.25 is kept. For 600x300 it gives 0.5, which yields 300x150; 150 is under 200,
     * so the result is 200/300 rounded up, which is 0.7. Small inputs can get a factor above 1:
     * 100x100 returns 2.0.
     */
    static double computeScale(int width, int height) {
        double scaleFactor = 0.5;
        if (Math.max(width, height) > 1500) scaleFactor /= 2;

        double scaledWidth = width * scaleFactor;
        double scaledHeight = height * scaleFactor;

        if ( scaledWidth < 200 || scaledHeight < 200 ) {
            double factor;
            if (width > height) {
                factor = 200 / (double) height;
            } else {
                factor = 200 / (double) width;
            }
            // Rounds up to the next tenth, so the shorter side never lands under 200. For example,
            // 0.667 becomes 0.7 rather than 0.6.
            return Math.ceil(factor * 10) / 10;
        }

        return scaleFactor;
    }

    /**
     * Waits for outstanding captures and returns the frame files.
     */
    public List<File> getFrameFiles() {
        waitForCaptures();
        return overflowStrategy.getFiles();
    }

    /**
     * Returns true if this recording has a frame overlay.
     */
    boolean hasOverlay() {
        return this.lastFrameOverlayUrl != null || this.lastFrameOverlayImage != 0;
    }

    /**
     * Stores the bitmap overlay as the frame after the last one and returns the resulting File.
     */
    public File storeOverlayFrame(Context context, Bitmap bitmap) {
        long nanoTime = System.nanoTime();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap overlay = Bitmap.createBitmap(bitmap);
        // Four bytes per pixel: a 100x50 bitmap needs 20000 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 4);
        overlay.copyPixelsToBuffer(byteBuffer);
        ((Buffer) byteBuffer).rewind();
        byte[] byteArray = byteBuffer.array();
        Frame frame = new Frame(byteArray, width, height);
        // The overlay is stored beside the frames folder, so no strategy lists it as a frame, and
        // numbered one past the highest frame stored: with timelapse frames 0, 2, 4, 6 and 8 it is
        // written as "9".
        File recordingDir = GarladorUtils.existingRecordingDir(context, this.getIdentifier());
        int storeAs = 0;
        for (File file : overflowStrategy.getFiles()) {
            storeAs = Math.max(storeAs, Integer.parseInt(file.getName()) + 1);
        }
        JNI.saveFrameFlip(
            frame.getData(),
            recordingDir.toString(),
            storeAs,
        false
        );
        Logger.logTiming("storeOverlayFrame", nanoTime);
        return new File(recordingDir, Integer.toString(storeAs));
    }

    /**
     * Blocks until any outstanding frame capture tasks have finished.
     */
    void waitForCaptures() {
        // The latch is only released by a marker runnable posted behind any earlier capture tasks.
        // After 200 ms, or on interrupt, this returns anyway, so the frame files may not yet
        // include in-flight captures.
        final CountDownLatch latch = new CountDownLatch(1);
        screenCapture.post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        try {
            if (!latch.await(200L, TimeUnit.MILLISECONDS)) {
                Logger.debug("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException e) { /* Ignore */ }
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getMaxFrames() {
        return maxFrames;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTargetPlaybackFrameRate() {
        return targetPlaybackFrameRate;
    }

    public int getLastFrameDelay() {
        return lastFrameDelay;
    }

    public double getPeakLocation() {
        return peakLocation;
    }

    public OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getTargetFrameRate() {
        return targetFrameRate;
    }

    public String getLastFrameOverlayUrl() {
        return lastFrameOverlayUrl;
    }

    public int getLastFrameOverlayImage() {
        return lastFrameOverlayImage;
    }

    /**
     * Gets the priority of this recording configuration as returned by the currently configured overflow strategy.
     */
    public int getPriority() {
        return overflowStrategy.getPriority();
    }

    public void setScreenCapture(ScreenCapture screenCapture) {
        this.screenCapture = screenCapture;
        screenCapture.setListener(this);
    }

    /**
     * Returns true once the recording has been marked as finished.
     */
    public boolean isFinished() {
        return dateFinished != null;
    }

    /**
     * Marks this recording as finished.
     */
    private void markFinished() {
        this.dateFinished = new Date();
    }

    public void scheduleFrame(View view) {
        handler.post(new FrameCaptureLoop(view));
    }

    private void fillTaskPool() {
        // Tops the pool up to the queue capacity of 3. Both numbers must stay equal, since add()
        // throws on a full ArrayBlockingQueue.
        while (frameTasks.size() < 3) {
            frameTasks.add(new FrameCaptureTask(this));
        }
    }

    public void reset() {
        cancelPending();
        markFinished();
        if (screenCapture instanceof OpenGLScreenCapture) {
            Logger.debug("Resetting capture buffers");
            JNI.resetCaptureBuffers();
        }
    }

    public void cancelPending() {
        // The handler is static, so this removes the pending capture loops of every CaptureConfig
        // instance, not only this one.
        handler.removeCallbacksAndMessages(null);
        screenCapture.stop();
    }

    /**
     * Checks if recording is still valid.
     */
    public boolean isValid(Context context) {
        // Valid only while the recording directory exists, both dimensions are positive and the
        // strategy reports a positive priority.
        return GarladorUtils.existingRecordingDir(context, this.getIdentifier()).exists() &&
                getHeight() > 0 && getWidth() > 0 && getPriority() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CaptureConfig that = (CaptureConfig) o;

        // Identity is the identifier alone. hashCode uses the same field, so configs with equal
        // identifiers collide in sets and maps.
        return identifier.equals(that.identifier);
    }

    /**
     * Checks if this object was created with the given config. A null config
     * matches the default identifier.
     */
    public boolean matchesConfig(@Nullable RecordingConfig config) {
        return (config == null) ?
                getIdentifier().equals("default") :
                getIdentifier().equals(config.getRecordingId());
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        String lastFrameOverlayValue = "null";
        // When both overlay kinds are set, the image takes precedence in this summary.
        if (lastFrameOverlayImage != 0) {
            lastFrameOverlayValue = "bitmap";
        } else if (lastFrameOverlayUrl != null) {
            lastFrameOverlayValue = "path";
        }

        return "Recording{" +
                "screenCapture=" + screenCapture.getClass().getName() +
                ", overflowStrategy=" + overflowStrategy.getName() +
                ", identifier='" + identifier + '\'' +
                ", cropRect=" + cropRect +
                ", originalFrameRate=" + targetFrameRate +
                ", lastFrameDelay=" + lastFrameDelay +
                ", originalPlaybackFrameRate=" + targetPlaybackFrameRate +
                ", maxFrames=" + maxFrames +
                ", peakLocation=" + peakLocation +
                ", lastFrameOverlay=" + lastFrameOverlayValue +
                ", dateFinished=" + dateFinished +
                ", dateCreated=" + dateCreated +
                '}';
    }

    /**
     * This method is called when the view size changes.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Scales the playback rate by the measured capture rate. With a target of 30 fps, a measured
     * 15 fps and a playback target of 12, the factor is 0.5 and the result is 6. The result is
     * floored and is never below 1. Until fpsMeter reports a positive value, frameRate equals
     * targetFrameRate, so the factor is 1.
     */
    public int getAdjustedPlaybackFrameRate() {
        int playbackFrameRate;
        if (getFrameRate() == 0) {
            playbackFrameRate = getTargetPlaybackFrameRate();
        } else {
            int targetFrameRate = getTargetFrameRate();
            float adjustmentFactor = getFrameRate() / (float) targetFrameRate;
            playbackFrameRate = Math.max((int) Math.floor(getTargetPlaybackFrameRate() * adjustmentFactor), 1);
            Logger.annotateInt("targetFrameRate", targetFrameRate);
            Logger.annotateDouble("adjustmentFactor", adjustmentFactor);
            Logger.annotateInt("playbackFrameRate", playbackFrameRate);
        }
        return playbackFrameRate;
    }

    private class FrameCaptureLoop implements Runnable {
        private final View view;
        public FrameCaptureLoop(View view) {
            this.view = view;
        }

        public void run() {
            try {
                captureFrame(view, false);
                // The loop keeps re-posting itself every 1000/targetFrameRate ms, in integer
                // division: 30 fps gives a delay of 33 ms. It stops only through cancelPending(),
                // or when captureFrame throws, because then the re-post is skipped.
                handler.postDelayed(this, 1000 /*ms*/ / targetFrameRate);
            } catch (RuntimeException e) {
                Logger.reportException(e);
            }
        }
    }

    /**
     * Class for capturing a single frame. Is used as a resource in a
     * pool to avoid object creation.
     */
    private class FrameCaptureTask implements Runnable {
        private final CaptureConfig owner;
        private View view;
        private boolean forceAdd;
        private final Object lock = new Object();

        FrameCaptureTask(CaptureConfig owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            long start = System.nanoTime();

            View view;
            boolean forceAdd;

            // view and forceAdd are read together under the lock. This keeps a concurrent
            // setFrame() from pairing the view of one call with the flag of another.
            synchronized (lock) {
                view = this.view;
                forceAdd = this.forceAdd;
            }

            if (owner.overflowStrategy.accepts(owner, forceAdd)) {
                if (owner.screenCapture instanceof OpenGLScreenCapture) {
                    /*
                     * Give permission for the OpenGL thread to capture a frame.
                     */
                    JNI.signalCaptureSemaphore();
                }
                Frame rawFrame = owner.screenCapture.capture(view, owner.cropRect);
                if (rawFrame != null) {
                    owner.overflowStrategy.onFrame(rawFrame, owner.getIdentifier());
                    int fps = fpsMeter.getFps();
                    // A non-positive reading leaves frameRate at its last known value.
                    if (fps > 0) {
                        frameRate = fps;
                    }
                }
            }
            // The task returns itself to the pool whether or not overflowStrategy accepted the
            // frame. Otherwise the pool would drain and every frame would be discarded.
            owner.frameTasks.add(this);
            Logger.logTiming("Recording.captureFrame", start);
        }

        public void setFrame(@Nullable View view, boolean forceAdd) {
            synchronized (lock) {
                this.view = view;
                this.forceAdd = forceAdd;
            }
        }
    }
}
