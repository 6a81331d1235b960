package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;

import co.garlador.stubs.BackendStandIn;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private static final String KEY = "app1.secret1.x/";
    /**
     * Matches name="value" pairs of a Hawk Authorization header, so hawk() can pick out id, ts,
     * nonce, hash, ext and mac.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private BackendStandIn backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset runs before each test as well as after, so a test that failed midway leaves
        // nothing for the next.
        ProcessState.reset();
        app = RuntimeEnvironment.getApplication();
        backend = new BackendStandIn("app1", "secret1");
        // The SDK takes its base URL from this property when it starts, so it is set before any
        // Garlador.start. Tests with their own MockWebServer overwrite it the same way.
        System.setProperty("garlador.baseUrl", backend.start());
    }

    @After
    public void tearDown() throws Exception {
        ProcessState.reset();
        backend.shutdown();
    }

    /** Polls for up to 10 s, running what is posted to the main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 polls of 50 ms give the 10 s limit; idling the looper before each check lets posted
        // callbacks run first.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** An activity starts and stops: session-started and session-ended go out. */
    private void runSession() {
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
    }

    private List<Object> types() {
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> event : backend.events()) types.add(event.get("type"));
        return types;
    }

    private static Map<String, String> hawk(String header) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTR.matcher(header);
        while (m.find()) attributes.put(m.group(1), m.group(2));
        return attributes;
    }

    @Test
    public void sessionEventsReachBackendWithVerifiedMac() throws Exception {
        Garlador.start(app, KEY);
        runSession();
        // Both events are sent off the test thread, so the test polls until both have arrived.
        waitFor(() -> types().size() == 2);
        assertEquals(List.of("session-started", "session-ended"), types());
        assertEquals(0, backend.unauthorizedCount());
    }

    @Test
    public void activityStartedBeforeStartEndsItsSessionAndStartsOneOnReturn() throws Exception {
        // The activity is created before start, so its first pause and stop report a session end
        // with no start before it; only the restart begins a new session.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Garlador.start(app, KEY);
        activity.pause().stop().restart().resume().pause().stop();
        waitFor(() -> types().size() == 3);
        assertEquals(List.of("session-ended", "session-started", "session-ended"), types());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportKeptForTheSubmitterHasTheLogOfItsTime() throws Exception {
        // The exception handler is called directly. The report keeps the log as it stood then, so
        // the line logged afterwards must not appear in the submitted trace.
        Logger logger = new Logger();
        Logger.setEnabled(true);
        logger.debugWithThread("before");
        logger.handleUncaughtException(new RuntimeException("boom"), Thread.currentThread());
        logger.debugWithThread("after");
        Logger.setEnabled(false);
        logger.attachSubmitter(new ApiClient("app1", "secret1", new DeviceIdentifier(app),
                backend.url(), "pkg", "1", null, null, new Gson()));
        waitFor(() -> backend.issuesCount() == 1);
        String log = ((Map<String, Object>) backend.issues().get(0).get("data")).get("logTrace").toString();
        assertTrue(log.contains("before"));
        assertFalse(log.contains("after"));
    }

    @Test
    public void notificationReachesListenerOnStartingThread() throws Exception {
        backend.queueNotification(Map.of("type", "sent-share-opened", "data", Map.of("url", "/level/3"),
                "isFirstSession", true, "createdAt", "2024-01-02T03:04:05.000Z"));
        List<Event> received = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        // The listener records the events and the thread they arrive on; the assertSame below
        // expects the test thread that called start.
        Garlador.start(app, KEY, events -> {
            received.addAll(events);
            threads.add(Thread.currentThread());
        });
        runSession();
        waitFor(() -> !received.isEmpty());
        assertEquals(EventType.SENT_SHARE_OPENED, received.get(0).type);
        assertEquals("/level/3", received.get(0).getUrl());
        assertTrue(received.get(0).isFirstSession());
        assertSame(Thread.currentThread(), threads.get(0));
        // the sync response also gave this new device its user id
        waitFor(() -> GarladorUtils.preferences(app).getString("garlador-referral-link", "").length() == 8);
    }

    @Test
    public void staleClockGets401ThenRetrySucceeds() throws Exception {
        backend.setClockOffsetSeconds(3600);
        Garlador.start(app, KEY);
        runSession();
        waitFor(() -> types().size() == 2);
        assertEquals(1, backend.unauthorizedCount());
        // The learned offset must be within 5,000 ms of 3,600,000 ms.
        assertEquals(3600_000, Clock.getLocalTimeOffset(), 5000);
    }

    @Test
    public void submitDebugDataPostsOnceIn30Seconds() throws Exception {
        Garlador.start(app, KEY);
        Garlador.setDebug(true);
        // Two calls back to back, yet the asserts below expect exactly one issue, carrying the
        // text given.
        Garlador.submitDebugData("a@b.c");
        Garlador.submitDebugData("a@b.c");
        // the events go out after both calls on the same request thread
        runSession();
        waitFor(() -> types().size() == 2);
        Garlador.setDebug(false);
        assertEquals(1, backend.issuesCount());
        assertEquals("a@b.c", backend.issues().get(0).get("text"));
    }

    @Test
    public void eventsKeptWhileBackendDownAndSentOnRetry() throws Exception {
        int port = URI.create(backend.url()).getPort();
        backend.shutdown();
        Garlador.start(app, KEY);
        runSession();
        // The failed send stores the events under the pending key in the preferences, as
        // LinkManager.onEventsFailed does.
        waitFor(() -> GarladorUtils.preferences(app).getString("garlador-pending-events", null) != null);
        backend = new BackendStandIn("app1", "secret1");
        backend.start(port);
        // the retry is due 5 minutes after the failure
        waitFor(() -> {
            // Each poll moves the main looper five minutes on, so the scheduled retry runs without
            // waiting in real time.
            ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
            return types().size() == 2;
        });
        // retryPending removed the key before sending, and the successful send stored nothing
        // back.
        assertNull(GarladorUtils.preferences(app).getString("garlador-pending-events", null));
    }

    @Test
    public void resetIdentityBeforeStartChangesDeviceIdInExt() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two empty bodies, one for each submitDebugData request the test takes.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        System.setProperty("garlador.baseUrl", server.url("").toString().replaceAll("/$", ""));
        // The id read before any reset; the first request's ext attribute must equal it.
        String deviceId = new DeviceIdentifier(app).getDeviceId();
        try {
            Garlador.start(app, KEY);
            Garlador.submitDebugData("1");
            assertEquals(deviceId, hawk(server.takeRequest().getHeader("Authorization")).get("ext"));
            // resetIdentity runs between the two starts, and the second request's ext must then
            // differ from the old device id.
            ProcessState.restart();
            Garlador.resetIdentity();
            Garlador.start(app, KEY);
            Garlador.submitDebugData("2");
            assertNotEquals(deviceId, hawk(server.takeRequest().getHeader("Authorization")).get("ext"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void invalidApiKeyIsReportedNotThrown() {
        ShadowLog.clear();
        // A malformed key leaves no instance and a log line under the Garlador tag, with no
        // exception reaching the test.
        Garlador.start(app, "not-a-key");
        assertNull(Garlador.getInstance());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
            reported |= item.msg.contains("Invalid Garlador API key");
        }
        assertTrue(reported);
    }

    @Test
    public void hawkHeaderMatchesIndependentMac() throws Exception {
        // With a one-hour local offset, the header's ts is expected one hour past the system
        // clock, give or take 2 s.
        Clock.setLocalTimeOffset(3600_000);
        Buffer body = new Buffer();
        body.outputStream().write("Thank you for flying Hawk".getBytes(StandardCharsets.UTF_8));
        HawkSigner signer = new HawkSigner("dh37fgj492je", "wevbwmb11sfytv50512ftwbtox6744jzjxqa45u8tuu",
                HawkSigner.Algorithm.HMAC_SHA256);
        Map<String, String> a = hawk(signer.generateHeader(URI.create("http://Example.com:8000/resource/1?b=1&a=2"),
                "post", "text/plain", "some-app-ext-data", body));
        assertEquals("dh37fgj492je", a.get("id"));
        assertEquals(System.currentTimeMillis() / 1000 + 3600, Long.parseLong(a.get("ts")), 2);
        // the payload hash of the Hawk specification's example
        assertEquals("Yi9LfIIFRtBEPt74PVmbTF/xVAwPn7ub15ePICfgnuY=", a.get("hash"));
        // The normalized string is rebuilt here by hand: method upper-cased, path with its query
        // as given, host lower-cased, port 8000, then hash and ext, each line ending in a newline.
        String normalized = "hawk.1.header\n" + a.get("ts") + "\n" + a.get("nonce") + "\nPOST\n/resource/1?b=1&a=2\n"
                + "example.com\n8000\n" + a.get("hash") + "\nsome-app-ext-data\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("wevbwmb11sfytv50512ftwbtox6744jzjxqa45u8tuu".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8))), a.get("mac"));

        // no body: no hash; no ext; the default port of https
        a = hawk(signer.generateHeader(URI.create("https://example.com/shares"), "GET", null, null, null));
        assertFalse(a.containsKey("hash") || a.containsKey("ext"));
        // Without a body or ext, the hash and ext lines stay empty, and an https URI with no port
        // is signed as 443.
        normalized = "hawk.1.header\n" + a.get("ts") + "\n" + a.get("nonce") + "\nGET\n/shares\nexample.com\n443\n\n\n";
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8))), a.get("mac"));
    }

    @Test
    public void eventStatusCodesDecideRetry() throws Exception {
        MockWebServer server = new MockWebServer();
        // Five answers in the order the requests go out: 503, 304, 404, 401 and then a 200 with a
        // sync body.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(304));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", "Hawk error=\"Bad mac\""));
        server.enqueue(new MockResponse().setBody("{\"referralCode\":\"ABCDEFGH\",\"shortCode\":\"path\"}"));
        server.start();
        List<Object> calls = Collections.synchronizedList(new ArrayList<>());
        ApiClient client = new ApiClient("app1", "secret1", new DeviceIdentifier(app),
                server.url("").toString().replaceAll("/$", ""), "pkg", "1", null, null, new Gson());
        // All four callbacks append to one list, so its order shows which callbacks each answer
        // triggered.
        client.setEventsFailedListener(calls::add);
        client.setReferralListener(calls::add);
        client.setShortCodeListener(calls::add);
        client.setRetryScheduler(new RetryScheduler() {
            @Override public void scheduleRetry() { calls.add("retry"); }
            @Override public void schedule(long delayMillis) { calls.add(delayMillis); }
        });
        try {
            // 5xx: the events go back to be kept, and a link's session retries sooner
            List<OutgoingEvent> events = List.of(SessionStartedEvent.create("s", Uri.parse("https://mgcl.co/x/a?_m=ABCDEFGH")));
            client.sendEvents(events);
            waitFor(() -> calls.size() == 2);
            // For the 503, the same list object comes back to be kept, then a 10,000 ms retry is
            // requested because the event was created from a link.
            assertEquals(List.of(events, 10_000L), calls);
            // 3xx and 4xx (and a 401 without ts, sent once): neither kept nor retried
            calls.clear();
            for (int i = 0; i < 3; i++) client.sendEvents(List.of(SessionEndEvent.create("s")));
            // 2xx: the sync response is handled
            client.sendEvents(List.of(SessionEndEvent.create("s")));
            waitFor(() -> calls.size() == 2);
            // Only the 200 adds calls: the short code, then the referral code from the body.
            assertEquals(List.of("path", "ABCDEFGH"), calls);
            // a share with no referral code yet is left out of the update, without a crash
            client.updateShares(List.of(new Share(null, null)), calls::add);
            // Five requests match the five sendEvents calls, so updating a share with no referral
            // code sent nothing.
            assertEquals(5, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void retryWhenDueAndOnlineOrWhenNetworkReturns() {
        List<String> retries = new ArrayList<>();
        // Each onConnected adds one entry, so the list size counts retries.
        NetworkMonitor monitor = new NetworkMonitor(app, () -> retries.add("retry"));
        monitor.start();
        // a later retry does not put off an earlier one
        monitor.schedule(10_000);
        // A 10 s retry is already pending, so schedule keeps that earlier time and ignores the 300
        // s request.
        monitor.schedule(300_000);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, retries.size());
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // Ten more minutes pass with no second run, so the 300 s request was dropped, not queued.
        assertEquals(1, retries.size());
        // offline, a due retry waits for a network
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the default 60 s retry fires but isConnected is false, so
        // nothing is added.
        monitor.scheduleRetry();
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(1, retries.size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Calling the registered callback directly acts as a network arriving; it posts
            // onConnected, which the idle below runs.
            callback.onAvailable(null);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(2, retries.size());
    }

    /** A game screen to record: a blue 200x100 view. */
    public static class Game extends Activity {
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The solid blue fill gives the recorded frames, and the GIF made from them, visible
            // content.
            view = new View(this) {
                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawColor(Color.BLUE);
                }
            };
            FrameLayout root = new FrameLayout(this);
            root.addView(view, new FrameLayout.LayoutParams(200, 100));
            setContentView(root);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shareReachesBackendWithItsEventAndGif() throws Exception {
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();
        Garlador.start(game.get(), KEY);
        Garlador.startRecording(game.get().view);
        // Twenty steps of 50 ms in both looper time and real time let the capture loop take frames
        // for about a second.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        Garlador.stopRecording();
        Garlador.share();
        waitFor(() -> backend.shares().size() == 1 && types().contains("share-started"));
        String id = (String) backend.shares().get(0).get("id");
        // The share id is the posted id after its first eight characters; the last wait checks
        // that those eight match the stored referral link.
        String shareId = id.substring(8);
        Map<String, Object> event = backend.events().get(types().indexOf("share-started"));
        assertEquals(shareId, ((Map<String, Object>) event.get("payload")).get("shareId"));
        waitFor(() -> backend.gif(shareId) != null);
        // A GIF file begins with these six ASCII bytes.
        assertEquals("GIF89a", new String(backend.gif(shareId), 0, 6, StandardCharsets.US_ASCII));
        // the posted share's id starts with this device's user id: the referral link, not the sharing path
        waitFor(() -> id.substring(0, 8).equals(GarladorUtils.preferences(app).getString("garlador-referral-link", null)));
        assertEquals("x/", Garlador.getInstance().getSharingUrlPath());
    }
}
