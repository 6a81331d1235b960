package co.garlador.example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import co.garlador.garlador.Event;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareActivity;
import co.garlador.stubs.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A short example host app, run under Robolectric (see README): it starts the library against the
 * backend stand-in, records its view, previews and shares the GIF, and prints what came back. It
 * asserts nothing and is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The game's screen: a plain view that draws a moving square. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The anonymous view keeps one Paint as a field, so each onDraw reuses it.
            setContentView(new View(this) {
                private final Paint paint = new Paint();

                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawColor(Color.rgb(30, 60, 120));
                    paint.setColor(Color.YELLOW);
                    // One pixel per 10 ms of uptime, wrapped at the view width; Math.max(1, ...)
                    // avoids modulo by zero while the width is still 0. Example: uptime 12345 ms
                    // gives 1234 % 320 = 274.
                    float x = (SystemClock.uptimeMillis() / 10) % Math.max(1, getWidth());
                    canvas.drawRect(x, 40, x + 60, 100, paint);
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn("example-app", "example-secret");
        System.setProperty("garlador.baseUrl", backend.start());
        // Final so the anonymous listener can add to it.
        final List<Event> received = new ArrayList<>();

        // The device has one chat app that takes GIFs (Robolectric's package manager plays the device).
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // The filter below can only be attached to an activity the shadow package manager already
        // knows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/gif");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, filter);

        // setup() drives the activity through create, start and resume, so it has a window and
        // decor view.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        Activity activity = game.get();
        View view = activity.getWindow().getDecorView();
        // An explicit measure and layout give the decor view a real 320x240 size to capture.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 240);

        Garlador.start(activity, "example-app.example-secret.x/", new Garlador.OnEventsReceivedListener() {
            @Override
            public void onEventsReceived(List<Event> events) {
                received.addAll(events);
            }
        });
        // Acts as if the app was opened from a sharing link; per EventType, LINK_CLICKED events
        // are made locally by this call.
        Garlador.handleDeepLink(Uri.parse("https://garlador.games/x/level/3?_m=ABCDEFGH1234"));
        // The player leaves and comes back: the session's events reach the backend, which answers
        // with this device's referral code and the link's notification.
        game.pause().stop();
        // Waits up to 10 s for a first event and carries on either way.
        waitFor(received, 1);
        // Brings the game back to the foreground before recording.
        game.restart().resume();

        Garlador.startRecording(view);
        // 30 rounds, each moving the main looper 100 ms and sleeping 20 ms for real, give about 3
        // s of looper time in about 0.6 s of wall time.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        Garlador.stopRecording();
        // "default" is the recording identifier being counted.
        System.out.println("Frames recorded: " + Garlador.getNumberOfFrames("default"));

        GifImageView preview = Garlador.renderPreviewOfGif();
        System.out.println("Preview: " + (preview == null ? "none" : "a GifImageView"));

        // The loop below polls up to 200 times 50 ms, idling the main looper so a posted start can
        // run, until an activity start is seen.
        Garlador.share();
        Intent shareActivityIntent = null;
        for (int i = 0; i < 200 && shareActivityIntent == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shareActivityIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (shareActivityIntent == null) {
            System.out.println("No share was started");
        } else {
            // Robolectric does not launch started activities itself, so ShareActivity is built
            // from the captured intent.
            ActivityController<ShareActivity> share =
                    Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup();
            Intent chooser = shadowOf(share.get()).getNextStartedActivityForResult().intent;
            // Targets come from EXTRA_INITIAL_INTENTS when present; otherwise the chooser's own
            // EXTRA_INTENT is the send intent.
            Intent[] targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS) == null ? new Intent[0]
                    : (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            Intent send = targets.length > 0 ? targets[0] : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("Share text and link: " + send.getStringExtra(Intent.EXTRA_TEXT));
            Uri gif = send.getParcelableExtra(Intent.EXTRA_STREAM);
            if (gif != null) {
                // Reading goes through the content resolver; six bytes is the length of a GIF
                // signature and version.
                try (InputStream in = activity.getContentResolver().openInputStream(gif)) {
                    byte[] bytes = in.readAllBytes();
                    System.out.println("GIF: " + gif + " (" + bytes.length + " bytes, starts with "
                            + new String(bytes, 0, 6, "US-ASCII") + ")");
                }
            }
            System.out.println("Share targets offered: " + targets.length);
            // Delivers RESULT_OK for the chooser request to ShareActivity, as a finished chooser
            // would.
            shadowOf(share.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        }

        final List<Share> fetched = new ArrayList<>();
        // Returns the saved shares at once; the callback gets the backend's updates later.
        List<Share> shares = Garlador.getShares(new Garlador.ShareCallback() {
            @Override
            public void shares(List<Share> updated) {
                fetched.addAll(updated);
            }
        });
        // Leaving again, as at the first stop, before waiting for the share updates.
        game.pause().stop();
        waitFor(fetched, 1);
        System.out.println("Shares saved: " + shares.size() + ", updated by the backend: " + fetched.size());
        for (Share s : shares) {
            System.out.println("  share " + s.getShareId() + " state " + s.getState() + " url " + s.getUrl());
        }
        System.out.println("Events received: " + received.size());
        for (Event e : received) {
            System.out.println("  " + e.type + " url " + e.getUrl());
        }
        System.out.println("Events at the backend: " + backend.events().size());
        backend.shutdown();
    }

    /** Lets the library's threads work and the main looper deliver, for at most 10 seconds. */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        // At most 200 rounds of 50 ms, returning early once the list reaches size; a timeout is
        // not reported.
        for (int i = 0; i < 200 && list.size() < size; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
