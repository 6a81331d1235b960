/*
 * Drives recording and preview through Garlador's static API against the drawing activity, with
 * the clock stepped by hand. Each frame interval advances the main looper by 100 ms and then
 * drains the capture HandlerThreads, so every capture is finished before the next assertion.
 * Frames are checked by reading the shade back from the stored files. That lets tests compare
 * whole sequences for the latest, highlight and timelapse strategies, for pause and resume,
 * deletion, restore after a simulated process restart and the GIF preview. The lower tests check
 * clamping of defaults and of RecordingConfig without capturing.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording and preview through Garlador, from an Activity showing a 600x400 view that fills
 * itself with a grey shade the test sets before each frame (grey, so channel order does not
 * matter), its bottom quarter white. Frames are scaled to 300x200. NATIVE graphics give the
 * frames real pixels (the default graphics mode draws nothing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {

    public static class DrawingActivity extends Activity {
        /**
         * volatile, so a shade set by the test thread is seen by whichever thread draws the view.
         */
        volatile int shade;
        final Paint white = new Paint();
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            white.setColor(Color.WHITE);
            view = new View(this) {
                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawColor(Color.rgb(shade, shade, shade));
                    // Rows 300 to 400 of the 400-high view become rows 150 to 200 once the frame
                    // is halved to 300x200, which is why frames are expected white at (150, 190).
                    canvas.drawRect(0, 300, 600, 400, white);
                }
            };
            FrameLayout root = new FrameLayout(this);
            // A fixed 600x400 size keeps the frame size independent of the screen.
            root.addView(view, new FrameLayout.LayoutParams(600, 400));
            setContentView(root);
        }
    }

    private static final String[] CAPTURE_THREADS = {"GarladorCaptureScheduler",
            "GarladorDefaultScreenCapture", "GarladorOpenGLScreenCapture"};

    private DrawingActivity activity;

    @Before
    public void setUp() {
        System.setProperty("garlador.baseUrl", "http://127.0.0.1:1");
        // setup() takes the activity through resume, so its view is laid out before any capture.
        activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Ends a recording a test left running; skipped when the test never started an instance.
        if (Garlador.getInstance() != null) {
            Garlador.stopRecording();
        }
        ProcessState.reset();
        // ProcessState does not restore the capture method, so the OpenGL test's choice is undone
        // here.
        Garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW);
    }

    private void start() {
        Garlador.start(activity, "app1.secret1.x/");
    }

    /** Runs what the capture threads have queued, in order: the scheduler posts the captures. */
    private static void idleThreads(String... names) {
        for (String name : names) {
            // Matches live HandlerThreads by name among all threads and idles each one's looper
            // through its Robolectric shadow; a name with no running thread is passed over.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof HandlerThread && t.isAlive() && t.getName().equals(name)) {
                    shadowOf(((HandlerThread) t).getLooper()).idle();
                }
            }
        }
    }

    /** One frame interval at the default 10 fps: the capture loop fires once. */
    private void tick(int shade) {
        activity.shade = shade;
        // 100 ms is one interval at 10 fps, so the capture loop's next run comes due before the
        // threads are drained.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        idleThreads(CAPTURE_THREADS);
    }

    /** One frame interval later, captures one frame of the given shade. */
    private void capture(RecordingConfig config, int shade) {
        activity.shade = shade;
        // Time advances before captureFrame, so each frame is taken one interval after the
        // previous one.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Garlador.captureFrame(activity.view, config);
        idleThreads(CAPTURE_THREADS);
    }

    private static int shadeOf(Bitmap bitmap) {
        // The centre pixel, (150, 100) on a 300x200 frame, lies above the white band at row 150.
        // Its green channel equals the shade because the fill is grey.
        return Color.green(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    private static int[] shades(String name) {
        // Reduces each stored frame, in preview order, to its shade, so a recording compares as an
        // int array.
        String[] paths = Garlador.getPreviewDataForRecording(name).getFramePaths();
        int[] shades = new int[paths.length];
        for (int i = 0; i < paths.length; i++) {
            shades[i] = shadeOf(BitmapFactory.decodeFile(paths[i]));
        }
        return shades;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms of looper time plus 10 ms of real sleep give work on other
        // threads time to finish. The final assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static int shown(GifImageView view) {
        // -1 means no drawable yet, which no real shade can equal.
        return view.getDrawable() == null ? -1
                : shadeOf(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    // ---- jobs ----

    @Test
    public void startAndStopRecordingStoresScaledFramesOfTheView() {
        start();
        activity.shade = 90;
        Garlador.startRecording(activity.view);
        for (int i = 0; i < 8; i++) {
            tick(90);
        }
        Garlador.stopRecording();

        int frames = Garlador.getNumberOfFrames("default");
        // The count is checked only against 0 and getMaxFrames, so the test holds whatever the
        // default maximum is.
        assertTrue(frames > 0 && frames <= Garlador.getMaxFrames());
        for (String path : Garlador.getPreviewDataForRecording("default").getFramePaths()) {
            Bitmap frame = BitmapFactory.decodeFile(path);
            assertEquals(300, frame.getWidth());
            assertEquals(200, frame.getHeight());
            // Each frame is 300x200 at shade 90, with the white band still at the bottom.
            assertEquals(90, shadeOf(frame));
            assertEquals(Color.WHITE, frame.getPixel(150, 190));
        }
    }

    @Test
    public void latestStrategyKeepsTheLastMaxFramesCaptured() {
        start();
        // Twenty captures of shades 0, 10, ..., 190 into a recording capped at 5 frames: the
        // oldest fifteen go, leaving 150 to 190.
        RecordingConfig config = new RecordingConfig().id("latest").maxFrames(5);
        for (int i = 0; i < 20; i++) {
            capture(config, 10 * i);
        }
        assertArrayEquals(new int[]{150, 160, 170, 180, 190}, shades("latest"));
    }

    @Test
    public void highlightKeepsTheWindowAroundTheScoredFrame() {
        start();
        // peakLocation 0.7 of 5 frames: the highlight ends one frame after the peak. Stopped long
        // after it, or while the last window still overlaps it: its frames keep their order.
        for (int last : new int[]{19, 10}) {
            // Each pass uses its own id, so the two recordings are checked separately. The score
            // change comes just before the shade-80 frame, making 80 the peak at index 3, with 50,
            // 60 and 70 before it and 90 after it.
            Garlador.startRecording(activity.view, new RecordingConfig().id("to" + last)
                    .overflowStrategy(OverflowStrategy.HIGHLIGHT).maxFrames(5));
            // Runs the capture that startRecording queues before the scored ticks begin.
            idleThreads(CAPTURE_THREADS);
            for (int i = 1; i <= last; i++) {
                if (i == 8) {
                    Garlador.registerScoreChange();
                }
                tick(10 * i);
            }
            Garlador.stopRecording();
            assertArrayEquals(new int[]{50, 60, 70, 80, 90}, shades("to" + last));
        }
    }

    @Test
    public void timelapseThinsEvenly() {
        start();
        RecordingConfig config = new RecordingConfig().id("lapse")
                .overflowStrategy(OverflowStrategy.TIMELAPSE).maxFrames(6);
        for (int i = 0; i < 20; i++) {
            capture(config, 10 * i);
        }
        assertArrayEquals(new int[]{0, 40, 80, 120, 160}, shades("lapse"));
    }

    @Test
    public void pauseHoldsTheRecordingAndStartGoesOnWhileStopStartsAnew() {
        start();
        Garlador.startRecording(activity.view);
        // startRecording plus a drain stores one frame at the current shade, 0, before any tick.
        idleThreads(CAPTURE_THREADS);
        tick(10);
        tick(20);
        Garlador.pauseRecording();
        // While paused, the ticks at shades 30 and 40 add nothing, so three frames remain.
        tick(30);
        tick(40);
        assertEquals(3, Garlador.getNumberOfFrames("default"));

        // Starting after a pause continues the same recording, and its next frame takes the
        // current shade, 40.
        Garlador.startRecording(activity.view);
        idleThreads(CAPTURE_THREADS);
        assertArrayEquals(new int[]{0, 10, 20, 40}, shades("default"));

        Garlador.stopRecording();
        Garlador.startRecording(activity.view);
        idleThreads(CAPTURE_THREADS);
        // The null id reads the default recording.
        assertEquals(1, Garlador.getNumberOfFrames(null));

        // A stop after a pause finishes the paused recording too.
        tick(50);
        Garlador.pauseRecording();
        Garlador.stopRecording();
        Garlador.startRecording(activity.view);
        idleThreads(CAPTURE_THREADS);
        tick(60);
        // The new recording starts at the shade still set, 50, then adds 60 from the tick.
        assertArrayEquals(new int[]{50, 60}, shades("default"));
    }

    @Test
    public void captureFrameAddsAFrameAndDeleteRecordingRemovesTheFiles() {
        start();
        activity.shade = 70;
        // The queued frame, shade 70, is run by the tick and lands in the default recording, read
        // here through the null id.
        Garlador.captureFrame(activity.view);
        tick(70);
        String[] paths = Garlador.getPreviewDataForRecording(null).getFramePaths();
        assertEquals(1, paths.length);
        // Frame files sit in a directory inside the recording's own directory, so the grandparent
        // is the recording directory.
        File recordingDir = new File(paths[0]).getParentFile().getParentFile();

        Garlador.startRecording(activity.view);
        Garlador.pauseRecording();
        Garlador.deleteRecording("default");
        Garlador.stopRecording();
        // Deleting while a paused recording exists, then stopping, must still leave no directory,
        // no frames and no preview data.
        assertFalse(recordingDir.exists());
        assertEquals(0, Garlador.getNumberOfFrames("default"));
        assertNull(Garlador.getPreviewDataForRecording("default"));
    }

    @Test
    public void keepCompletedRecordingsDecidesWhetherStartDeletesFinishedOnes() throws Exception {
        start();
        Garlador.startRecording(activity.view);
        idleThreads(CAPTURE_THREADS);
        tick(10);
        Garlador.stopRecording();
        // One frame comes from startRecording and one from the tick.
        assertEquals(2, Garlador.getNumberOfFrames("default"));

        Garlador.setKeepCompletedRecordings(true);
        // Clears only the instance, as a new process would, leaving the recordings on disk.
        ProcessState.restart();
        start();
        // The deletion that start triggers is awaited by draining this thread before counting.
        idleThreads("GarladorShareThread");
        assertEquals(2, Garlador.getNumberOfFrames("default"));

        Garlador.setKeepCompletedRecordings(false);
        ProcessState.restart();
        start();
        idleThreads("GarladorShareThread");
        assertEquals(0, Garlador.getNumberOfFrames("default"));
    }

    @Test
    public void recordingDefaultsShapeTheRecordingAndItsPreview() {
        Garlador.setMaxFrames(3);
        Garlador.setPlaybackFrameRate(20);
        Garlador.setLastFrameDelay(250);
        start();
        for (int i = 0; i < 5; i++) {
            // An extra 100 ms before each capture makes the interval 200 ms, so frames arrive at 5
            // fps against the target of 10.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            capture(null, 10 * i);
        }
        assertEquals(3, Garlador.getNumberOfFrames("default"));
        // Captured at 5 fps instead of the target 10, so playback slows to half the rate set.
        assertEquals(10, Garlador.getFrameRate("default"));
        PreviewData data = Garlador.getPreviewDataForRecording("default");
        assertEquals(10, data.getPlaybackFrameRate());
        assertEquals(250, data.getLastFrameDelayMs());
    }

    @Test
    public void lastFrameOverlayIsDrawnOnThePreviewsLastFrame() {
        Garlador.setLastFrameOverlay(android.R.drawable.star_big_on);
        start();
        capture(null, 40);
        // Both captures are at shade 40, so only the overlay can make the last frame differ from
        // the first.
        capture(null, 40);
        String[] paths = Garlador.getPreviewDataForRecording("default").getFramePaths();
        assertEquals(2, paths.length);
        Bitmap first = BitmapFactory.decodeFile(paths[0]);
        Bitmap last = BitmapFactory.decodeFile(paths[1]);
        assertEquals(first.getWidth(), last.getWidth());
        assertFalse(first.sameAs(last));

        // Timelapse numbers its frames sparsely (0, 2, 4, 6, 8): the overlay frame takes none
        // of their numbers, and a second preview is alike.
        RecordingConfig lapse = new RecordingConfig().id("lapse")
                .overflowStrategy(OverflowStrategy.TIMELAPSE).maxFrames(4);
        for (int i = 0; i < 9; i++) {
            // Nine captures, shades 0 to 80, into a timelapse capped at 4 frames.
            capture(lapse, 10 * i);
        }
        paths = Garlador.getPreviewDataForRecording("lapse").getFramePaths();
        assertArrayEquals(paths, Garlador.getPreviewDataForRecording("lapse").getFramePaths());
        assertEquals(5, paths.length);
        File frames = new File(paths[0]).getParentFile();
        for (int i = 0; i < 5; i++) {
            Bitmap frame = BitmapFactory.decodeFile(new File(frames, "" + 2 * i).getPath());
            assertEquals(20 * i, shadeOf(frame));
            // File 2i holds shade 20i, so file 6 holds 60. The first four preview paths read as
            // those files unchanged, and the fifth differs from file 8 because it carries the
            // overlay.
            assertEquals(i < 4, frame.sameAs(BitmapFactory.decodeFile(paths[i])));
        }
    }

    @Test
    public void openGlCaptureStoresFramesOfTheInitCaptureSize() {
        Garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGL);
        // initCapture sets the OpenGL capture size before start, and frames keep that 64x48 size
        // instead of 300x200.
        Garlador.initCapture(64, 48, "renderer");
        start();
        Garlador.captureFrame(activity.view);
        // tick(0) only drains the threads so the queued capture runs.
        tick(0);
        String[] paths = Garlador.getPreviewDataForRecording("default").getFramePaths();
        assertEquals(1, paths.length);
        Bitmap frame = BitmapFactory.decodeFile(paths[0]);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
    }

    @Test
    public void previewPlaysTheFramesAndStops() throws Exception {
        start();
        capture(null, 0);
        capture(null, 100);
        capture(null, 200);
        final GifImageView preview = Garlador.renderPreviewOfGif();
        assertEquals(3, preview.getNumberOfFrames());
        // The no-argument form previews the default recording and shows the first frame, shade 0,
        // before start().
        waitUntil(() -> shown(preview) == 0);

        preview.start();
        assertTrue(preview.isRunning());
        // While running, the preview moves on to the middle frame, checked to within 8 of shade
        // 100.
        waitUntil(() -> Math.abs(shown(preview) - 100) < 8);

        preview.stop();
        assertFalse(preview.isRunning());
        int stoppedAt = shown(preview);
        // Two seconds of looper time after stop leave the shown frame unchanged.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(stoppedAt, shown(preview));
        preview.destroy();
    }

    @Test
    public void previewWithoutRepeatEndsOnTheLastFrameAndDestroyStopsIt() throws Exception {
        start();
        capture(null, 0);
        capture(null, 100);
        capture(null, 200);
        final GifImageView once = Garlador.renderPreviewOfGif("default");
        waitUntil(() -> shown(once) == 0);
        once.setRepeat(false);
        once.start();
        waitUntil(() -> !once.isRunning());
        // With repeat off, the preview stops by itself after one pass and rests on the last frame,
        // shade 200.
        assertTrue(Math.abs(shown(once) - 200) < 8);
        // started again right after a stop: one loop runs, so the last frame is not reached yet
        once.start();
        once.stop();
        once.start();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(once.isRunning());

        final GifImageView looping = Garlador.renderPreviewOfGif("default");
        waitUntil(() -> shown(looping) == 0);
        looping.start();
        looping.destroy();
        // destroy stops a running preview at once.
        assertFalse(looping.isRunning());
    }

    // ---- rules and error paths ----

    @Test
    public void callsBeforeStartGiveNullOrAreLogged() {
        assertNull(Garlador.getPreviewDataForRecording("default"));
        assertNull(Garlador.renderPreviewOfGif());
        Garlador.startRecording(activity.view);
        Garlador.captureFrame(activity.view);
        // With no instance, the preview calls return null and the recording calls return without
        // throwing; getNumberOfFrames throws NullPointerException.
        Garlador.stopRecording();
        try {
            Garlador.getNumberOfFrames("default");
            throw new AssertionError("getNumberOfFrames has no guard before start");
        } catch (NullPointerException expected) {
            // documented on Garlador
        }
    }

    @Test
    public void scoreChangesOutsideAHighlightRecordingAreIgnored() {
        start();
        Garlador.registerScoreChange(5);
        Garlador.startRecording(activity.view);
        idleThreads(CAPTURE_THREADS);
        Garlador.registerScoreChange(5);
        tick(10);
        Garlador.stopRecording();
        // Score changes before a recording, or during one with the default strategy, change
        // nothing: the start frame and one tick frame remain.
        assertEquals(2, Garlador.getNumberOfFrames("default"));
    }

    @Test
    public void pausedRecordingsOfEachStrategyRestoreFromTheirStateFile() throws Exception {
        start();
        String[] strategies = {OverflowStrategy.LATEST, OverflowStrategy.HIGHLIGHT,
                OverflowStrategy.TIMELAPSE};
        for (String strategy : strategies) {
            RecordingConfig config = new RecordingConfig().id(strategy).overflowStrategy(strategy);
            for (int i = 0; i < 3; i++) {
                // Each strategy records shades 0, 10 and 20 under an id named after it.
                capture(config, 10 * i);
            }
        }
        Garlador.pauseRecording();
        FileWriter broken = new FileWriter(GarladorUtils.stateFileFor(activity, "broken"));
        // A truncated JSON state file for the id broken must not stop the others from restoring,
        // and it gives no frames.
        broken.write("{\"overflowStrategy\":");
        broken.close();

        ProcessState.restart();
        start();
        for (String strategy : strategies) {
            assertArrayEquals(strategy, new int[]{0, 10, 20}, shades(strategy));
        }
        assertEquals(0, Garlador.getNumberOfFrames("broken"));
    }

    @Test
    public void outOfRangeDefaultsAreClampedOrIgnored() {
        Garlador.setFrameRate(0);
        assertEquals(1, Garlador.getFrameRate());
        Garlador.setPlaybackFrameRate(-3);
        assertEquals(1, Garlador.getPlaybackFrameRate());
        Garlador.setLastFrameDelay(-1);
        assertEquals(0, Garlador.getLastFrameDelay());
        Garlador.setPeakLocation(0.4);
        Garlador.setPeakLocation(1.5);
        // A frame rate of 0 and a playback rate of -3 clamp to 1, and a delay of -1 clamps to 0. A
        // peak location of 1.5 is ignored, so 0.4 stays.
        assertEquals(0.4, Garlador.getPeakLocation(), 0);
    }

    @Test
    public void recordingConfigClampsItsValues() {
        // maxFrames 1 is raised to 2, and the peak location is clamped into 0 to 1 from either
        // side. The delay of -5 is treated as 0, which at frame rate 1 falls back to one 1000 ms
        // interval.
        RecordingConfig config = new RecordingConfig().id(null).maxFrames(1).frameRate(0)
                .lastFrameDelay(-5).peakLocation(2).playbackFrameRate(0);
        assertEquals("default", config.getRecordingId());
        assertEquals(2, config.getMaxFrames());
        assertEquals(1, config.getFrameRate());
        assertEquals(1, config.getPlaybackFrameRate());
        assertEquals(1.0, config.getPeakLocation(), 0);
        assertEquals(0.0, config.peakLocation(-1).getPeakLocation(), 0);
        // A delay of 0 falls back to one frame interval.
        assertEquals(1000, config.getLastFrameDelay());
    }

    @Test
    public void playbackRateFollowsTheFrameRateUntilSetExplicitly() {
        RecordingConfig config = new RecordingConfig().frameRate(15);
        // With no playback rate set, the playback rate follows the frame rate: 15 gives 18. Once
        // set to 5, it stays 5 when the frame rate later becomes 30.
        assertEquals(18, config.getPlaybackFrameRate());
        config.playbackFrameRate(5).frameRate(30);
        assertEquals(5, config.getPlaybackFrameRate());
    }

    @Test
    public void unknownStrategyNamesBecomeTimelapse() {
        // An unknown name such as bogus falls back to the timelapse strategy.
        assertEquals("timelapse", OverflowStrategy.create(activity, "bogus").getName());
        assertEquals("latest", OverflowStrategy.create(activity, "latest").getName());
        assertEquals("highlight", OverflowStrategy.create(activity, "highlight").getName());
    }
}
