/*
 * Tests, under Robolectric, how Garlador takes in deep links and install referrers and turns them
 * into LINK_CLICKED events for the listener. It also checks how links are cleaned, trusted,
 * redacted and split into referral codes. ProcessState clears the process-wide state before and
 * after each test, since Robolectric keeps static fields between tests. Events reach the listener
 * through the main looper, so checks idle it before reading the received list. The lower tests
 * call the parsing helpers directly, without starting the library.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.garlador.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final String KEY = "app1.secret1.x/";
    /**
     * Trusted https link used by most tests: the event's URL loses its first path segment x and
     * its _m parameter, and _m carries the referral code.
     */
    private static final String LINK = "https://garlador.games/x/level/3?_m=ABCDEFGH1234&y=1";

    private final List<Event> received = new ArrayList<>();
    private final Garlador.OnEventsReceivedListener listener = received::addAll;
    private Application app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("garlador.baseUrl", "http://127.0.0.1:1");
        app = RuntimeEnvironment.getApplication();
        // Clears whatever an earlier test left in this process before this one starts.
        reset();
    }

    @After
    public void reset() throws Exception {
        ProcessState.reset();
    }

    private void assertOneLinkClicked() {
        // Delivery is posted to the main looper, so the looper is idled before counting. For LINK,
        // the expected URL /level/3?y=1 is the path without /x and the query without _m. The value
        // _m=ABCDEFGH1234 splits into user id ABCDEFGH, its first 8 characters, and share id 1234.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        Event event = received.get(0);
        assertEquals(EventType.LINK_CLICKED, event.type);
        assertEquals("/level/3?y=1", event.getUrl());
        assertEquals("ABCDEFGH", event.getReferralCode().getUserId());
        assertEquals("1234", event.getReferralCode().getShareId());
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void handleDeepLinkDeliversLinkClicked() {
        Garlador.start(app, KEY, listener);
        assertTrue(Garlador.handleDeepLink(Uri.parse(LINK)));
        assertOneLinkClicked();
    }

    @Test
    public void untrustedOrNullLinkIsIgnored() {
        Garlador.start(app, KEY, listener);
        // An untrusted host and a null Uri both return false and queue nothing.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://example.com/level/3?y=1")));
        assertFalse(Garlador.handleDeepLink(null));
        ShadowLooper.idleMainLooper();
        assertTrue(received.isEmpty());
    }

    @Test
    public void linkBeforeStartIsDeliveredOnceByStart() {
        // The link arrives before any instance exists and is held until start. The second start
        // must not deliver it again, so exactly one event is expected.
        Garlador.handleDeepLink(Uri.parse(LINK));
        Garlador.start(app, KEY, listener);
        Garlador.start(app, KEY, listener);
        assertOneLinkClicked();
    }

    @Test
    public void activityStartedWithLinkDeliversItOnce() {
        Garlador.start(app, KEY, listener);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, view(LINK)).setup();
        // Running the lifecycle again through restart and resume sees the same Intent, but the
        // link must not be delivered a second time.
        controller.pause().stop().restart().start().resume();
        assertOneLinkClicked();
    }

    @Test
    public void runningActivityPassedToStartDeliversItsLink() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, view(LINK)).setup();
        // The activity is already resumed before start, so start itself reads the link from the
        // activity passed in.
        Garlador.start(controller.get(), KEY, listener);
        controller.pause().stop().restart().start().resume();
        assertOneLinkClicked();
    }

    @Test
    public void installReferrerBroadcastDeliversOnlyLinks() {
        Garlador.start(app, KEY, listener);
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        // A referrer with only utm_source is not useful, so nothing is delivered; the same
        // broadcast carrying LINK gives one event.
        app.sendBroadcast(new Intent(referral).putExtra("referrer", "utm_source=a&utm_medium=b"));
        ShadowLooper.idleMainLooper();
        assertTrue(received.isEmpty());
        app.sendBroadcast(new Intent(referral).putExtra("referrer", LINK));
        assertOneLinkClicked();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sessionStartedEventSentToBackendCarriesLink() throws Exception {
        BackendStandIn backend = new BackendStandIn("app1", "secret1");
        // Points the library at the local backend for this test only; the @After reset clears the
        // property.
        System.setProperty("garlador.baseUrl", backend.start());
        try {
            Garlador.start(app, KEY, listener);
            Robolectric.buildActivity(Activity.class, view(LINK)).setup().pause().stop();
            String deeplink = null;
            // Polls up to 100 times 50 ms, about five seconds, because events reach the backend
            // from another thread. The loop stops once a session-started event with a deeplink
            // shows up.
            for (int i = 0; i < 100 && deeplink == null; i++) {
                Thread.sleep(50);
                for (Map<String, Object> event : backend.events()) {
                    Map<String, Object> payload = (Map<String, Object>) event.get("payload");
                    if ("session-started".equals(event.get("type")) && payload.get("deeplink") != null) {
                        deeplink = (String) payload.get("deeplink");
                    }
                }
            }
            assertEquals(LINK, deeplink);
        } finally {
            backend.shutdown();
        }
    }

    @Test
    public void sessionStartedEventRedactsUntrustedLinks() {
        // Links outside the trusted set keep only their scheme and host, and any path, query,
        // fragment or user info becomes <REDACTED>. A bare scheme and host is kept as it is, the
        // trusted LINK is kept whole, and a null Uri gives no deeplink.
        assertEquals("myapp://open/<REDACTED>",
                SessionStartedEvent.create("s", Uri.parse("myapp://open/secret?token=1")).payload.deeplink);
        assertEquals("myapp://open", SessionStartedEvent.create("s", Uri.parse("myapp://open")).payload.deeplink);
        assertEquals("myapp://open/<REDACTED>", SessionStartedEvent.create("s", Uri.parse("myapp://open#token=1")).payload.deeplink);
        assertEquals("myapp://open/<REDACTED>", SessionStartedEvent.create("s", Uri.parse("myapp://me:pw@open/")).payload.deeplink);
        assertEquals(LINK, SessionStartedEvent.create("s", Uri.parse(LINK)).payload.deeplink);
        assertNull(SessionStartedEvent.create("s", null).payload.deeplink);
    }

    @Test
    public void parseLinkCleansUrlAndReadsReferralCode() {
        ReferralCodeFactory config = new ReferralCodeFactory(GarladorUtils.preferences(app));
        // https drops the sharing path; other schemes keep their whole path
        assertEquals("/", Event.parseLink(Uri.parse("https://garlador.games/x"), config).url);
        assertEquals("/x/level", Event.parseLink(Uri.parse("game://open/x/level"), config).url);
        // _m is removed wherever it is; query order and fragment are kept
        Event.ResolvedLink link = Event.parseLink(Uri.parse("https://mgcl.co/x/a?b=1&_m=ABCDEFGH&c=2#f"), config);
        // Removing _m=ABCDEFGH leaves b=1&c=2 joined by a single ampersand. The 8-character code
        // gives that user id and an empty share id.
        assertEquals("/a?b=1&c=2#f", link.url);
        assertEquals("ABCDEFGH", link.referralCode.getUserId());
        assertEquals("", link.referralCode.getShareId());
        // a code shorter than 8 characters gives no referral code
        link = Event.parseLink(Uri.parse("https://mgcl.co/x/a?_m=ABC"), config);
        assertEquals("/a", link.url);
        assertNull(link.referralCode);
    }

    @Test
    public void trustedDeepLinksAndUsefulReferrers() {
        // For http and https the host decides: mgcl.co is trusted with any path, and example.com
        // is not, even with _m. A custom scheme is trusted with an 8-character _m, while mailto is
        // not, even with one.
        assertTrue(GarladorUtils.isTrustedDeepLink(Uri.parse("http://mgcl.co/anything")));
        assertFalse(GarladorUtils.isTrustedDeepLink(Uri.parse("https://example.com/a?_m=ABC")));
        assertTrue(GarladorUtils.isTrustedDeepLink(Uri.parse("game://open?_m=ABCDEFGH")));
        assertFalse(GarladorUtils.isTrustedDeepLink(Uri.parse("mailto:a@b.c?_m=ABCDEFGH")));

        // Null, empty and utm_source alone are rejected; adding utm_campaign, or passing a whole
        // link, is accepted.
        assertFalse(GarladorUtils.isUsefulReferrer(null));
        assertFalse(GarladorUtils.isUsefulReferrer(""));
        assertFalse(GarladorUtils.isUsefulReferrer("utm_source=a"));
        assertTrue(GarladorUtils.isUsefulReferrer("utm_source=a&utm_campaign=c"));
        assertTrue(GarladorUtils.isUsefulReferrer(LINK));
    }

    @Test
    public void referralCodeRules() {
        SharedPreferences prefs = GarladorUtils.preferences(app);
        // commit() writes synchronously, so the ReferralCode below reads the stored id at once.
        prefs.edit().putString("garlador-referral-link", "STOREDID").commit();
        // a user id shorter than 8 characters is dropped and read from the preferences instead
        ReferralCode code = new ReferralCode("short", "ab", prefs);
        assertEquals("STOREDID", code.getUserId());
        assertEquals("STOREDIDab", code.toString());
        // without a user id there is no code, and such codes are never equal
        ReferralCode none = new ReferralCode(null, "ab", null);
        assertNull(none.toString());
        assertNotEquals(none, new ReferralCode(null, "ab", null));
        assertEquals(new ReferralCode("ABCDEFGH", "1", null), new ReferralCode("ABCDEFGH", "1", null));
        // the stored referral link must be exactly 8 characters
        ReferralCodeFactory config = new ReferralCodeFactory("TOOLONGID", null);
        assertNull(config.createReferralCode().getUserId());
        config.setLink("ABCDEFGH");
        assertEquals("ABCDEFGH", config.createReferralCode().getUserId());
    }
}
