package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Element;

import co.garlador.stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {
    /**
     * Package names that setUp registers as share targets; the tests compare the packages a
     * chooser offers against these.
     */
    private static final String GIF_APP = "com.example.gifviewer";
    private static final String MAIL_APP = "com.google.android.gm";
    private static final String SMS_APP = "com.android.messaging";
    private static final String MESSENGER = "com.facebook.orca";

    /**
     * Listener callbacks in the order they arrive, as "complete", "possibly" or "dismiss";
     * shareActivityResultReachesTheShareListener compares the whole list.
     */
    private final List<String> results = new ArrayList<>();
    private BackendStandIn backend;
    private Application app;
    private BackendTest.Game game;
    private ShareActivity shareActivity;
    /**
     * Kept after setUp so userId() can cycle this same activity through pause, stop, start and
     * resume.
     */
    private ActivityController<BackendTest.Game> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Six targets with different MIME filters, and the first test expects only four of them in
        // the chooser: the notes app accepts only text/plain, and the bluetooth package is not
        // offered even though it accepts any type.
        installTarget(GIF_APP, "image/gif");
        installTarget(MAIL_APP, "*/*");
        installTarget(SMS_APP, "image/*");
        installTarget(MESSENGER, "image/*");
        installTarget("com.example.notes", "text/plain");
        installTarget("com.android.bluetooth", "*/*");
        // BackendStandIn answers 401 to any request whose Hawk id is not app1 or whose mac was not
        // made with secret1.
        backend = new BackendStandIn("app1", "secret1");
        System.setProperty("garlador.baseUrl", backend.start());
        // setup() takes the activity through create, start and resume, so the game is in the
        // foreground when the library starts with it.
        controller = Robolectric.buildActivity(BackendTest.Game.class).setup();
        game = controller.get();
        Garlador.start(game, "app1.secret1.game");
        Garlador.setShareListener(new Garlador.ShareListener() {
            @Override public void didCompleteShare() { results.add("complete"); }
            @Override public void didPossiblyCompleteShare() { results.add("possibly"); }
            @Override public void didDismissShare() { results.add("dismiss"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        ProcessState.reset();
        backend.shutdown();
    }

    /**
     * Registers pkg/pkg.ShareActivity as an activity that answers ACTION_SEND for the given MIME
     * type, so a package-manager query for send intents finds it; addActivityIfNotPresent keeps a
     * second call for the same package from adding the activity twice.
     */
    private void installTarget(String pkg, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Polls done until it returns true and fails with "timed out" after about 10 seconds. Between
     * polls it runs main-looper tasks due within 20 ms and then sleeps 20 ms, so work posted from
     * other threads can run. The deadline is checked only after a false result, so a condition
     * that is already true returns at once.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The user id the server gives this device, once a session's events have been sent. */
    private String userId() throws Exception {
        // Pausing, stopping, starting and resuming the activity ends one session and begins
        // another. For a new device, BackendStandIn's /events answer carries a referralCode, which
        // the test expects to find stored under garlador-referral-link.
        controller.pause().stop().start().resume();
        // The answer comes back over HTTP, so the preference is polled for rather than read once.
        waitFor(() -> GarladorUtils.preferences(app).contains("garlador-referral-link"));
        return GarladorUtils.preferences(app).getString("garlador-referral-link", null);
    }

    /**
     * Unlike waitFor it has no condition: it pumps the main looper for the whole period. Tests use
     * it to let background work finish, or to show that nothing more happens within that time.
     */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The intent that started ShareActivity, once the share thread has started it. */
    private Intent startedShare() throws Exception {
        // A one-element array, because a lambda may only capture effectively final locals. Each
        // poll takes the next started activity, and the check below requires the first one found
        // to be ShareActivity.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static List<Intent> targets(Intent chooser) {
        List<Intent> list = new ArrayList<>();
        // Each initial intent stands for one offered target and has an explicit component, which
        // packages() reads.
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            list.add((Intent) p);
        }
        return list;
    }

    private static List<String> packages(Intent chooser) {
        List<String> list = new ArrayList<>();
        for (Intent target : targets(chooser)) {
            list.add(target.getComponent().getPackageName());
        }
        return list;
    }

    /** Opens the ShareActivity that share() started and returns the chooser it starts. */
    private Intent chooser() throws Exception {
        // setup() runs ShareActivity's onCreate with the intent that share() started, and the test
        // expects the chooser to be started from there at once. The instance is kept because
        // result() and the share-id checks need this same activity.
        shareActivity = Robolectric.buildActivity(ShareActivity.class, startedShare()).setup().get();
        Intent chooser = shadowOf(shareActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private void result(Intent chooser, int resultCode) {
        // Delivers resultCode for the chooser request to the current shareActivity, then drains
        // the main looper so anything that posts runs before the caller checks results.
        shadowOf(shareActivity).receiveResult(chooser, resultCode, null);
        ShadowLooper.idleMainLooper();
    }

    /** What the system does when the user picks a target in the chooser. */
    private void choose(Intent chooser, String pkg) throws Exception {
        // The chooser carries an IntentSender; firing it with EXTRA_CHOSEN_COMPONENT set is how
        // the platform reports the pick. The component uses the same naming as installTarget.
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        sender.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(pkg, pkg + ".ShareActivity")), null, null);
        // Runs whatever the send reached on the main looper, so a receiver has handled it before
        // the test continues.
        ShadowLooper.idleMainLooper();
    }

    private byte[] read(Uri uri) throws Exception {
        // Opens the content the Uri points to through the content resolver; try-with-resources
        // closes the stream even when a read throws.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Checks a GIF: its frame count, delays (1/100 s) and that the overlay changed the last frame. */
    private static void assertGif(byte[] gif, int frames, int delay, int lastDelay) throws Exception {
        // Uses the JDK's GIF reader, which exposes per-frame metadata; getNumImages(true) scans
        // the whole stream to count frames. frames must be at least 1, because the last frame is
        // read at frames - 1.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        assertEquals(frames, reader.getNumImages(true));
        for (int i = 0; i < frames; i++) {
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i)
                    .getAsTree("javax_imageio_gif_image_1.0");
            Element control = (Element) tree.getElementsByTagName("GraphicControlExtension").item(0);
            // delayTime is in hundredths of a second. Every frame must have delay except the last,
            // which must have lastDelay; for example, 150 means the last frame shows for 1.5 s.
            assertEquals(i == frames - 1 ? lastDelay : delay, Integer.parseInt(control.getAttribute("delayTime")));
        }
        BufferedImage first = reader.read(0), last = reader.read(frames - 1);
        // With scansize equal to the width, getRGB copies every pixel row by row. Equal arrays
        // would mean the last frame looks like the first, so this fails unless at least one pixel
        // differs.
        assertFalse(Arrays.equals(first.getRGB(0, 0, first.getWidth(), first.getHeight(), null, 0, first.getWidth()),
                last.getRGB(0, 0, last.getWidth(), last.getHeight(), null, 0, last.getWidth())));
    }

    @Test
    public void shareOffersChooserWithLinkAndRecordedGif() throws Exception {
        String userId = userId();
        // 1500 ms is 150 hundredths of a second, the lastDelay checked by assertGif below.
        Garlador.setLastFrameDelay(1500);
        Garlador.setLastFrameOverlay(android.R.drawable.ic_menu_camera);
        // Records game.view under the id "boss" for about a second. Frame count and rate are read
        // back from the library below, so the test does not depend on an exact rate.
        Garlador.startRecording(game.view, new RecordingConfig().id("boss"));
        runFor(1000);
        Garlador.stopRecording();
        Garlador.setSharingText("Beat this");
        assertEquals("Beat this", Garlador.getSharingText());
        // A recording is shared in place of the fallback image.
        Garlador.share(new ShareConfig().recordingId("boss").url(Uri.parse("/level/3"))
                .fallbackImage(android.R.drawable.ic_menu_camera));
        Intent chooser = chooser();

        // The expected link ends in an _m parameter made of this device's 8-character user id
        // followed by the share id that ShareActivity received as EXTRA_SHARE_ID.
        String link = "https://garlador.games/game/level/3?_m=" + userId
                + shareActivity.getIntent().getStringExtra("EXTRA_SHARE_ID");
        // Neither the text-only app nor an ignored package is offered.
        assertEquals(new HashSet<>(Arrays.asList(GIF_APP, MAIL_APP, SMS_APP, MESSENGER)),
                new HashSet<>(packages(chooser)));
        // Every offered target, the one without an attachment included, carries the sharing text
        // and the link as EXTRA_TEXT, joined by a newline.
        for (Intent target : targets(chooser)) {
            assertEquals("Beat this\n" + link, target.getStringExtra(Intent.EXTRA_TEXT));
            Uri gif = target.getParcelableExtra(Intent.EXTRA_STREAM);
            if (target.getComponent().getPackageName().equals(MESSENGER)) {
                assertNull(gif); // excluded from attachments
            } else {
                assertEquals("image/gif", target.getType());
                // The GIF file may still be written after the chooser opens, so the test waits
                // until the file under the app's files dir is non-empty before reading it.
                waitFor(() -> new File(app.getFilesDir(), gif.getPath()).length() > 0);
                // The expected delay per frame is 100 divided by the frame rate, rounded; at 10
                // frames a second, round(100 / 10) = 10 hundredths.
                assertGif(read(gif), Garlador.getNumberOfFrames("boss"),
                        Math.round(100f / Garlador.getFrameRate("boss")), 150);
            }
        }
    }

    @Test
    public void targetedSharesOfferTheirChannelOrEveryTarget() throws Exception {
        Garlador.shareToMail(new ShareConfig().url(Uri.parse("/mail")));
        Intent mail = chooser();
        // Only the mail package is offered, and its text ends with the game's sharing path
        // followed by /mail.
        assertEquals(Collections.singletonList(MAIL_APP), packages(mail));
        assertTrue(targets(mail).get(0).getStringExtra(Intent.EXTRA_TEXT).endsWith("/game/mail"));
        // Each share stays in progress until it ends, which would make the next share be refused;
        // resetting lets the next share start at once.
        SharingManager.resetShareInProgress();
        Garlador.shareToMessages();
        assertEquals(Collections.singletonList(SMS_APP), packages(chooser()));
        SharingManager.resetShareInProgress();
        Garlador.shareToMessenger();
        assertEquals(Collections.singletonList(MESSENGER), packages(chooser()));
        SharingManager.resetShareInProgress();
        // No Twitter app is installed, so every target is offered.
        Garlador.shareToTwitter();
        // 4 means the same four image-capable targets as in the first test.
        assertEquals(4, packages(chooser()).size());
        // An update removed the mail app's share activity: the full refresh on stop drops it.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(MAIL_APP, MAIL_APP + ".ShareActivity"));
        Garlador.stopRecording();
        // Half a second of looper time lets the refresh finish before the next share reads the
        // target list.
        runFor(500);
        SharingManager.resetShareInProgress();
        Garlador.shareToTwitter();
        // 3 means the four targets minus the mail app, whose activity was removed.
        assertEquals(3, packages(chooser()).size());
    }

    @Test
    public void secondShareWithinCooldownIsRefused() throws Exception {
        // Two calls in a row: the test expects only the first to start ShareActivity.
        Garlador.share();
        Garlador.share();
        startedShare();
        // After half a second with the looper running, no other activity has been started, so the
        // refused share started nothing in that time.
        runFor(500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutRecordingTheFallbackImageIsAttached() throws Exception {
        Garlador.share(new ShareConfig().fallbackImage(android.R.drawable.ic_menu_camera));
        // -1 tells assertFallbackAttached to skip the length check for the drawable.
        assertFallbackAttached(chooser(), -1);
        SharingManager.resetShareInProgress();
        Garlador.share(new ShareConfig().fallbackImageUrl("images/android-logo-mask.png"));
        // For the asset, available() on a freshly opened stream gives its byte count. The attached
        // PNG must have exactly that length, which means the asset is attached as it is.
        int size = app.getAssets().open("images/android-logo-mask.png").available();
        assertFallbackAttached(chooser(), size);
    }

    private void assertFallbackAttached(Intent chooser, int size) throws Exception {
        // Same split as in the recorded case: the MESSENGER target gets no stream, and every other
        // target gets a PNG that BitmapFactory can decode.
        for (Intent target : targets(chooser)) {
            Uri image = target.getParcelableExtra(Intent.EXTRA_STREAM);
            if (target.getComponent().getPackageName().equals(MESSENGER)) {
                assertNull(image);
            } else {
                assertEquals("image/png", target.getType());
                byte[] png = read(image);
                assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
                assertTrue(size < 0 || png.length == size);
            }
        }
    }

    @Test
    public void shareActivityResultReachesTheShareListener() throws Exception {
        Garlador.share();
        Intent chooser = chooser();
        // RESULT_OK with no target chosen gives "complete" and finishes ShareActivity.
        result(chooser, Activity.RESULT_OK);
        assertTrue(shareActivity.isFinishing());
        // No resetShareInProgress between these shares: delivering the result must end the share
        // in progress, or this share() would be refused and chooser() would time out.
        Garlador.share();
        // A cancel with no target chosen gives "dismiss".
        result(chooser(), Activity.RESULT_CANCELED);
        // A target was chosen, so a cancel may still have shared.
        Garlador.share();
        chooser = chooser();
        choose(chooser, SMS_APP);
        result(chooser, Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList("complete", "dismiss", "possibly"), results);
    }

    @Test
    public void chosenTargetIsOfferedFirstNextTime() throws Exception {
        final List<String> selectedShareIds = new ArrayList<>();
        // Collects, in order, the share id of each broadcast the library sends when a target is
        // picked.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                selectedShareIds.add(intent.getStringExtra("EXTRA_SHARE_ID"));
            }
        }, new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        Garlador.share();
        Intent chooser = chooser();
        // The mail app must not already be first, so the reordering below can be seen.
        assertNotEquals(MAIL_APP, packages(chooser).get(0));
        choose(chooser, MAIL_APP);
        // The pick is stored as a frecency score in preferences asynchronously, so the test waits
        // until the mail package appears there.
        waitFor(() -> GarladorUtils.preferences(app).getString("PREF_GARLADOR_FRECENCY_SCORES", "")
                .contains(MAIL_APP));
        // Ending the first share with RESULT_OK lets the second one start without a reset.
        result(chooser, Activity.RESULT_OK);
        Garlador.share();
        chooser = chooser();
        assertEquals(MAIL_APP, packages(chooser).get(0));
        // The selection of this second share reports its own share id.
        choose(chooser, MAIL_APP);
        // Index 1, because the first share's pick produced the entry at index 0.
        assertEquals(shareActivity.getIntent().getStringExtra("EXTRA_SHARE_ID"), selectedShareIds.get(1));
    }

    @Test
    public void sharesAreSavedListedUpdatedAndDeleted() throws Exception {
        // Called first so the shares below are created after this device has a user id.
        userId();
        Garlador.share(new ShareConfig().url(Uri.parse("/a")).data(Collections.singletonMap("level", "3")));
        startedShare();
        SharingManager.resetShareInProgress();
        Garlador.share(new ShareConfig().url(Uri.parse("/b")));
        startedShare();
        // BackendStandIn keeps every share sent to POST /shares, so two entries there means both
        // shares were sent.
        waitFor(() -> backend.shares().size() == 2);

        final List<List<Share>> updates = new ArrayList<>();
        Garlador.ShareFilter onlyA = share -> share.getUrl().getPath().equals("/a");
        // getShares returns the matching local shares at once, and the test expects updates to be
        // called later with the server's copies; the filter keeps only the /a share.
        List<Share> shares = Garlador.getShares(updates::add, onlyA);
        assertEquals(1, shares.size());
        assertEquals("3", shares.get(0).getData().get("level"));
        waitFor(() -> updates.size() == 1);
        // The server's copy, which it marks submitted.
        assertEquals(shares.get(0).getShareId(), updates.get(0).get(0).getShareId());
        // BackendStandIn's POST /shares sets isSubmitted to true on every share it keeps.
        assertTrue(updates.get(0).get(0).getIsSubmitted());

        Garlador.deleteShares(onlyA);
        // getShares accepts null as the updates callback; only the share that does not match onlyA
        // is left.
        List<Share> left = Garlador.getShares(null);
        assertEquals(1, left.size());
        assertEquals("/b", left.get(0).getUrl().getPath());
    }

    // Rules the jobs rest on

    @Test
    public void mediaStrategyAttachesMediaToFacebookApps() throws Exception {
        // MEDIA puts a stream on the MESSENGER target and LINK leaves it off. The other tests
        // expect no stream there, so the default strategy behaves like LINK in this respect.
        Garlador.setSharingStrategy(SharingStrategy.MEDIA);
        Garlador.shareToMessenger();
        assertNotNull(targets(chooser()).get(0).getParcelableExtra(Intent.EXTRA_STREAM));
        SharingManager.resetShareInProgress();
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        Garlador.shareToMessenger();
        assertNull(targets(chooser()).get(0).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareLinkKeepsUrlPartsAndAddsReferralOnceUserIdIsKnown() {
        SharedPreferences prefs = app.getSharedPreferences("rules", 0);
        ReferralCodeFactory config = new ReferralCodeFactory(prefs);
        ReferralCode early = config.createReferralCode();
        // A code made before any user id is known still has a share id of 4 characters.
        assertEquals(4, early.getShareId().length());
        Share share = new Share(Uri.parse("level/3?y=1#top"), null);
        // Share puts a leading slash before a relative path and keeps the query and the fragment.
        assertEquals("/level/3?y=1#top", share.getUrl().toString());
        assertEquals("https://garlador.games/game/level/3?y=1#top",
                share.buildShareUri(early, "garlador.games", "game").toString());
        // A share without a url links to the game's root path.
        assertEquals("https://garlador.games/game",
                new Share(null, null).buildShareUri(early, "garlador.games", "game").toString());

        config.setLink("SHORT"); // not a user id: ignored
        // The link must be a user id of 8 characters; "SHORT" has 5, so the code has none.
        assertNull(config.createReferralCode().getUserId());
        config.setLink("ABCDEFGH");
        ReferralCode code = config.createReferralCode();
        // Each created code gets a new share id.
        assertNotEquals(early.getShareId(), code.getShareId());
        // _m follows the existing query parameters and comes before the fragment; its value is the
        // user id followed by the code's 4-character share id.
        assertEquals("https://garlador.games/game/level/3?y=1&_m=ABCDEFGH" + code.getShareId() + "#top",
                share.buildShareUri(code, "garlador.games", "game").toString());
        // A code made before the server's user id arrived picks it up from preferences.
        prefs.edit().putString("garlador-referral-link", "ZYXWVUTS").apply();
        assertEquals("ZYXWVUTS" + early.getShareId(), early.toString());

        // Parsing splits after 8 characters: the first 8 are the user id and the rest the share
        // id. A 7-character code is too short and gives null.
        ReferralCode parsed = config.parseReferralCode("ABCDEFGHxy");
        assertEquals("ABCDEFGH", parsed.getUserId());
        assertEquals("xy", parsed.getShareId());
        assertNull(config.parseReferralCode("ABCDEFG"));

        // Escaped characters in the path and query stay escaped, so the parameters keep their values.
        Share escaped = new Share(Uri.parse("/a%20b?q=x%26y%3Dz"), null);
        // The decoded query value shows that %26 and %3D are still escaped inside the parameter
        // rather than splitting it.
        assertEquals("x&y=z", escaped.getUrl().getQueryParameter("q"));
        assertEquals("https://garlador.games/game/a%20b?q=x%26y%3Dz",
                escaped.buildShareUri(null, "garlador.games", "game").toString());
    }

    @Test
    public void shareJsonRoundTrip() {
        // This factory is given a user id when it is built, so the codes it creates carry
        // ABCDEFGH.
        ReferralCodeFactory config = new ReferralCodeFactory("ABCDEFGH", app.getSharedPreferences("rules", 0));
        Gson gson = GarladorUtils.createGson(app, config);
        Share share = new Share(Uri.parse("/a?b=1"), Collections.singletonMap("k", "v"));
        share.setReferralCode(config.createReferralCode());
        share.setState(ShareState.OPENED);
        share.setUpdatedAt(new Date(1234567L));
        share.setIsSubmitted(true);
        share.markGifFallback();
        // Serialising and reading back must keep the code, url, data, state, both dates, the
        // submitted flag and the GIF-fallback mark.
        Share back = gson.fromJson(gson.toJson(share), Share.class);
        assertEquals(share.getReferralCode(), back.getReferralCode());
        assertEquals(share.getUrl(), back.getUrl());
        assertEquals(share.getData(), back.getData());
        assertEquals(ShareState.OPENED, back.getState());
        assertEquals(share.getCreatedAt(), back.getCreatedAt());
        assertEquals(share.getUpdatedAt(), back.getUpdatedAt());
        assertTrue(back.getIsSubmitted());
        assertTrue(back.isGifFallback());

        // Without a user id the share id goes alone under "shareId".
        Share anonymous = new Share(null, null);
        anonymous.setReferralCode(new ReferralCode(null, "wxyz", null));
        JsonObject json = gson.toJsonTree(anonymous).getAsJsonObject();
        // Without a user id there is no "id" key. BackendStandIn's postShare treats a missing or
        // short id as a new share and builds its id from the sender's user id plus this shareId.
        assertFalse(json.has("id"));
        Share anonymousBack = gson.fromJson(json, Share.class);
        assertEquals("wxyz", anonymousBack.getShareId());
        assertNull(anonymousBack.getReferralCode().getUserId());
        // A share that was never marked reads back with isGifFallback false.
        assertFalse(anonymousBack.isGifFallback());

        // Dates written as JSON null read back as null.
        Share undated = gson.fromJson("{\"shareId\":\"wxyz\",\"createdAt\":null,\"updatedAt\":null}", Share.class);
        assertNull(undated.getUpdatedAt());
        // The JSON literal null also reads back as a null Date at the top level.
        assertNull(gson.fromJson("null", Date.class));
    }
}
