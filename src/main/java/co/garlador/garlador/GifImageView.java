/*
 * Plays an animation from image files on disk, decoding one frame ahead on a background handler
 * thread while the main thread shows the current one. addFrame records each file with its delay,
 * and the first file's bounds size two reusable RGB_565 bitmaps that decodes alternate between. A
 * decoded frame passes from pendingDrawable, written by the loader under drawableLock, to
 * displayedDrawable, taken by FrameSwapper on the main thread. advanceFrame chains each swap to
 * the next delayed swap and the next load, and running, repeat and currentFrame are atomics
 * because both threads read them.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView implements Animatable {

    /**
     * View updates such as setImageDrawable and the swap loop run on the main looper.
     */
    private final Handler mainHandler;

    /**
     * Frame decoding runs on this background thread, away from the main thread; destroy() ends its
     * looper.
     */
    private final Handler frameHandler;

    /**
     * advancer decodes the frame after currentFrame on frameHandler, and swapper promotes it on
     * mainHandler and drives advanceFrame.
     */
    private final Runnable advancer = new FrameAdvancer();

    private final Runnable swapper = new FrameSwapper();

    /**
     * Index of the frame on screen, kept within 0 to frame count minus one by advanceFrame.
     */
    private final AtomicInteger currentFrame = new AtomicInteger(0);

    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * When false, playback ends on wrapping back to frame 0, leaving the last frame shown.
     */
    private final AtomicBoolean repeat = new AtomicBoolean(true);

    /**
     * Flipped on each decode so a new frame is not decoded into the bitmap decoded just before,
     * which may be on screen; only touched on the frameHandler thread.
     */
    private boolean useBitmapA = true;

    /**
     * Parallel to frameFiles by index and guarded by framesLock like it.
     */
    private final List<Integer> frameDelays = new ArrayList<>();

    private final Object framesLock = new Object();
    private final List<File> frameFiles = new ArrayList<>();

    private final Object drawableLock = new Object();
    private Drawable displayedDrawable;
    /**
     * Set by the loader thread and cleared by the main thread when it becomes displayedDrawable.
     */
    private Drawable pendingDrawable;

    private Bitmap bitmapA;
    private Bitmap bitmapB;

    /**
     * Set up in createBitmaps and reused for every decode on the loader thread.
     */
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // Whether to restart the animation when the window regains focus
    private boolean resumeOnWindowFocus = false;


    public GifImageView(Context context) {
        super(context);
        this.mainHandler = new Handler(context.getMainLooper());
        this.frameHandler = GarladorUtils.createBackgroundHandler("GifImageViewFrameLoader");
    }

    @Keep
    @Override
    public void start() {
        long t0 = System.nanoTime();
        try {
            if (getNumberOfFrames() == 0) {
                Logger.debug("No frames to show");
                return;
            }
            // Set before posting because advanceFrame returns at once while running is false.
            running.set(true);

            // Posting the swapper starts the loop. Each swap shows the pending frame and schedules
            // the next one. A swapper still queued from before is dropped, so only one loop runs.
            mainHandler.removeCallbacks(swapper);
            mainHandler.post(swapper);
            Logger.logTiming("GifImageView.start", t0);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Keep
    @Override
    public void stop() {
        long t0 = System.nanoTime();
        try {
            // Stopping only clears the flag, so the next advanceFrame returns early and schedules
            // nothing more; currentFrame is kept for a later start.
            if (!running.get()) return;

            running.set(false);
            Logger.logTiming("GifImageView.stop", t0);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        super.onWindowFocusChanged(windowFocused);
        if (windowFocused) {
            if (resumeOnWindowFocus) {
                start();
            }
        } else {
            // Records whether it was playing, so regaining focus restarts only an animation that
            // was running.
            resumeOnWindowFocus = isRunning();
            stop();
        }
    }

    @Keep
    public int getNumberOfFrames() {
        synchronized (framesLock) {
            return frameFiles.size();
        }
    }

    /** Stops the animation and shuts down the frame loader thread.
     * The instance can not be re-used after this operation.
     */
    @Keep
    public void destroy() {
        long t0 = System.nanoTime();
        try {
            stop();

            frameHandler.removeCallbacks(null);
            // quitSafely lets messages already due finish and then ends the loader thread's
            // looper.
            frameHandler.getLooper().quitSafely();
            Logger.logTiming("GifImageView.destroy", t0);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    private void advanceFrame() {
        if (!running.get()) return;

        // Null when the last decode failed, in which case the previous image stays.
        if (displayedDrawable != null) {
            setImageDrawable(displayedDrawable);
        }

        // Writing the modulus back keeps the counter in range: with 3 frames and currentFrame 2,
        // incrementAndGet gives 3 and 3 % 3 is 0; start() refuses to run with no frames.
        int frame = currentFrame.incrementAndGet() % getNumberOfFrames();
        currentFrame.set(frame);

        if (frame == 0 && !repeat.get()) {
            running.set(false);
            return;
        }

        int frameDelay;
        synchronized (framesLock) {
            frameDelay = frameDelays.get(frame);
        }
        // Each frame stays on screen for its own delay before the next swap.
        mainHandler.postDelayed(swapper, frameDelay);
        // Skips the preload for the last frame when not repeating: with 3 frames on frame 2, 3 < 3
        // fails, and the next swap wraps to 0 and stops.
        if (frame+1 < getNumberOfFrames() || repeat.get()) {
            frameHandler.post(advancer);
        }
    }

    private void loadFrame(int index) {
        long t0 = System.nanoTime();
        try {
            decodeOptions.inBitmap = useBitmapA ? bitmapA : bitmapB;
            useBitmapA = !useBitmapA;

            String filePath;
            synchronized (framesLock) {
                filePath = frameFiles.get(index).getPath();
            }
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, decodeOptions);

            // On failure pendingDrawable stays null, so the next swap leaves the previous image
            // up.
            if (bitmap == null) {
                Logger.warn("Unable to decode frame, skipping");
                Logger.logTiming("GifImageView.loadFileBytesUnsuccessful", t0);
                return;
            }

            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            // Published under the lock because the main thread reads and clears it in the swapper.
            synchronized (drawableLock) {
                pendingDrawable = drawable;
            }
            Logger.logTiming("GifImageView.loadFileBytes", t0);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }

    }

    @Keep
    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }

    private void initializeFrames(final BitmapFactory.Options options) {
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                // The bitmaps and decodeOptions must exist before the first decode uses them.
                createBitmaps(options);
                showFirstFrame();
            }
        });
    }

    private void showFirstFrame() {
        loadFrame(0);
        // The latch makes the loader wait until the main thread has taken frame 0 out of
        // pendingDrawable, so decoding frame 1 cannot replace it before it is shown.
        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (drawableLock) {
                        displayedDrawable = pendingDrawable;
                        pendingDrawable = null;
                        latch.countDown();
                    }
                    setImageDrawable(displayedDrawable);
                } catch (RuntimeException e) {
                    Logger.reportException(e);
                }
            }
        });
        // With more than one frame, frame 1 is preloaded after waiting at most 2 seconds for frame
        // 0 to be taken.
        if (getNumberOfFrames() > 1) {
            try {
                latch.await(2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.debug("Interrupted while waiting for first frame to be displayed");
                Thread.currentThread().interrupt();
                return;
            }
            loadFrame(1);
        }
    }

    void addFrame(@NonNull File imageFile, int frameDelay) {
        BitmapFactory.Options boundsOptions = null;
        // we need the first frame so we know the size to create the bitmaps
        if (getNumberOfFrames() == 0) {
            boundsOptions = readFrameDimensions(imageFile);
            // A file that cannot be decoded leaves no positive bounds, so it is dropped rather
            // than sizing the bitmaps.
            if (boundsOptions.outHeight < 1 || boundsOptions.outWidth < 1) {
                Logger.debugFormatted("Unable to decode frame from %s, ignoring", imageFile.getAbsolutePath());
                return;
            }
        }

        synchronized (framesLock) {
            frameFiles.add(imageFile);
            frameDelays.add(frameDelay);
        }

        // Posted after the file is in the list so the loader finds frame 0 there.
        if (boundsOptions != null) initializeFrames(boundsOptions);
    }

    /** Create the two reusable bitmaps, with the size of the supplied image data
     *
     * @param boundsOptions The parsed header data extracted in readFrameDimensions()
     */
    private void createBitmaps(@NonNull BitmapFactory.Options boundsOptions) {
        // inSampleSize 2 halves each dimension, so decoded frames fit inside these full-size
        // bitmaps: a 400x300 file decodes to 200x150.
        bitmapA = Bitmap.createBitmap(boundsOptions.outWidth, boundsOptions.outHeight, Bitmap.Config.RGB_565);
        bitmapB = Bitmap.createBitmap(boundsOptions.outWidth, boundsOptions.outHeight, Bitmap.Config.RGB_565);
        this.decodeOptions.inBitmap = bitmapA;
        this.decodeOptions.inSampleSize = 2;
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /** Fetch the image width and height for probing the encoded GIF frames. */
    @NonNull
    private static BitmapFactory.Options readFrameDimensions(@NonNull File imageFile) {
        long t0 = System.nanoTime();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        Logger.logTiming("GifImageView.getFrameDimensions", t0);
        return options;
    }

    private class FrameAdvancer implements Runnable {
        @Override
        public void run() {
            // Wraps to the start: with 4 frames and currentFrame 3, frame 0 is loaded.
            loadFrame((currentFrame.get() + 1) % getNumberOfFrames());
        }
    }

    private class FrameSwapper implements Runnable {
        @Override
        public void run() {
            try {
                synchronized (drawableLock) {
                    // The promoted frame is shown by advanceFrame, which also schedules the next
                    // swap.
                    displayedDrawable = pendingDrawable;
                    pendingDrawable = null;
                }
                advanceFrame();
            } catch (RuntimeException e) {
                Logger.reportException(e);
            }
        }
    }
}
