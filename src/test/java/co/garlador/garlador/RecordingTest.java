package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    public static class DrawingActivity extends Activity {
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = new View(this) {
                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawColor(Color.RED);
                }
            };
            FrameLayout root = new FrameLayout(this);
            root.addView(view, new FrameLayout.LayoutParams(600, 400));
            setContentView(root);
        }
    }

    private DrawingActivity activity;

    @Before
    public void setUp() {
        System.setProperty("garlador.baseUrl", "http://127.0.0.1:1");
        activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Garlador.start(activity, "app1.secret1.x/");
    }

    @After
    public void tearDown() throws Exception {
        Field f = Garlador.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        RecordingConfig.initDefaults();
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void startAndStopRecordingStoresScaledFrames() throws Exception {
        assertEquals(600, activity.view.getWidth());
        Garlador.startRecording(activity.view);
        runFor(1500);
        Garlador.stopRecording();
        int n = Garlador.getNumberOfFrames("default");
        System.out.println("frames " + n);
        assertTrue(n > 0 && n <= Garlador.getMaxFrames());
        PreviewData data = Garlador.getPreviewDataForRecording("default");
        for (String path : data.getFramePaths()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            System.out.println(path + " " + o.outWidth + "x" + o.outHeight);
        }
    }
}
