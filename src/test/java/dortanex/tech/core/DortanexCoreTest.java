/*
 * Runs DortanexCore against a local MadexAdServer under Robolectric and checks what reaches the
 * server and which listener callbacks fire, for init, for loading each ad type, for destroying an
 * ad and for analytics events. SDK work runs off the test thread, so each test first triggers a
 * call and then polls with await, which also drains the main looper where callbacks are posted.
 * The Recorder collects those callbacks as plain names, and the test asserts on those names and on
 * the requests the server logged. Tests reach into private static or instance fields by reflection
 * to simulate a released activity or a fresh process.
 */
package dortanex.tech.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dortanex.tech.analytics.EventsService;
import dortanex.tech.dsp.presentation.ads.BannerAd;
import dortanex.tech.dsp.presentation.ads.MultiCreativeAd;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.DspBannerListener;
import dortanex.tech.unfiled.AdException;
import dortanex.tech.unfiled.AnalyticPayload;
import stubs.madex.MadexAdServer;

@RunWith(RobolectricTestRunner.class)
public class DortanexCoreTest {
    /**
     * A new local server is created for each test and closed in tearDown, so its logs of received
     * requests hold only the current test's traffic.
     */
    private MadexAdServer server;
    private Activity activity;
    /**
     * One object stands in for every listener type, so one list of call names shows which
     * callbacks fired across init and each ad format.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new MadexAdServer();
        // A fully created Activity is needed because loadAd, showAd and EventsService take it as
        // their context and host.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the SDK at this test's server; each test gets a new server, so these settings are
        // applied again in every setUp.
        DortanexCore.setCustomParams("PUBLISHER_URL", server.url());
        DortanexCore.setCustomParams("CABINET", "Madex");
        DortanexCore.setCustomParams("LOCALE", "en");
        DortanexCore.setInterstitialListener(recorder);
        DortanexCore.setRewardedListener(recorder);
        DortanexCore.setBannerListener(recorder);
        // The setters above may hand work to the SDK's worker thread; waiting for it keeps that
        // work from overlapping the test's first call.
        awaitSdkThreads();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void initializeReportsSuccessAfterTheServerKnowsTheAppKey() {
        DortanexCore.initialize("app-key-1", recorder);
        await(() -> recorder.calls.contains("initSuccess"));
        assertTrue(DortanexCore.isInitialized("app-key-1"));
        // The app key reaches the server only as the publisherID query of the /init request.
        assertEquals("publisherID=app-key-1", server.received("/init").get(0).query);
    }

    @Test
    public void interstitialLoadsItsCreativeAndTheFollowUps() {
        // With two follow-ups the SDK fetches the main creative plus two more, all before
        // reporting the ad as loaded.
        load(DortanexCore.INTERSTITIAL, "inter-1", 2, "interstitialLoaded");
        List<MadexAdServer.Received> requests = server.received("/dsp/ad");
        assertEquals(3, requests.size());
        // Only the first request goes out without a payload; each later one carries requestData
        // naming the unit and a non-empty payload, as the loop checks.
        assertFalse(requests.get(0).json().has("payload"));
        for (MadexAdServer.Received followUp : requests.subList(1, 3)) {
            assertEquals("unit=inter-1", followUp.json().optString("requestData"));
            assertFalse(followUp.json().optString("payload").isEmpty());
        }
    }

    @Test
    public void rewardedLoadsItsCreativeAndTheFollowUp() {
        load(DortanexCore.REWARDED, "rewarded-1", 1, "rewardedLoaded");
        assertEquals(2, server.received("/dsp/ad").size());
        // The placement was registered as "banner", yet the request says "rewarded", so the format
        // comes from the ad type passed to loadAd.
        assertEquals("rewarded", server.received("/dsp/ad").get(0).json().optString("format"));
    }

    @Test
    public void bannerLoadsIntoABannerView() {
        load(DortanexCore.BANNER, "banner-1", 0, "bannerLoaded");
        BannerView bannerView = DortanexCore.getBannerView("banner-1");
        assertNotNull(bannerView);
        // The public BannerView is a wrapper; the rendered ad is its first child.
        assertTrue(bannerView.getChildAt(0) instanceof DortanexBannerView);
    }

    @Test
    public void destroyAdUnloadsTheAd() {
        load(DortanexCore.INTERSTITIAL, "inter-2", 0, "interstitialLoaded");
        assertTrue(DortanexCore.isAdLoaded(DortanexCore.INTERSTITIAL, "inter-2"));
        DortanexCore.destroyAd(DortanexCore.INTERSTITIAL, "inter-2");
        // destroyAd may finish on the SDK thread, so the state is read only after that thread
        // ends.
        awaitSdkThreads();
        assertFalse(DortanexCore.isAdLoaded(DortanexCore.INTERSTITIAL, "inter-2"));
        // After destroy the unit is free again, so a new load is allowed.
        assertTrue(DortanexCore.canLoadAd(DortanexCore.INTERSTITIAL, "inter-2"));
    }

    @Test
    public void unknownPlacementFailsWithNoContent() {
        initialize();
        DortanexCore.loadAd(activity, DortanexCore.INTERSTITIAL, "unknown");
        await(() -> recorder.calls.contains("interstitialLoadFail"));
        // The server knows no placement called "unknown", and the SDK reports that as error code 4
        // with this message.
        assertEquals(4, recorder.error.getCode());
        assertEquals("No content", recorder.error.getMessage());
        // Even a failed load carries the requestID it sent, in the error's external info.
        assertFalse(((String) recorder.error.getExternalInfo().get("requestID")).isEmpty());
        // A failure must also clear the loading flag, or the unit could never be loaded again.
        assertFalse(DortanexCore.isAdLoading(DortanexCore.INTERSTITIAL, "unknown"));
    }

    @Test
    public void loadEventsReachTheServer() {
        load(DortanexCore.INTERSTITIAL, "inter-3", 1, "interstitialLoaded");
        DortanexCore.loadAd(activity, DortanexCore.INTERSTITIAL, "unknown-2");
        await(() -> server.eventNames().contains("ad_load_failed"));
        // One successful load with one follow-up plus one failed load gives two ad_loaded events
        // and one ad_load_failed.
        await(() -> server.eventNames().stream().filter("ad_loaded"::equals).count() == 2);
        assertTrue(server.eventNames().contains("ad_start_load"));
        // The first event logged is checked for the network name, format and the app's package as
        // bundleID.
        org.json.JSONObject event = server.received("/analytics/event").get(0).json();
        assertEquals("madex", event.optString("networkName"));
        assertEquals("interstitial", event.optString("adFormat"));
        assertEquals(activity.getPackageName(), event.optString("bundleID"));
    }

    @Test
    public void eventTimeHasLatinDigitsWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        try {
            // Arabic (Egypt) formats numbers with non-Latin digits by default, so a formatter that
            // follows the default locale would fail the pattern below.
            Locale.setDefault(new Locale("ar", "EG"));
            new EventsService(activity).makeEvent("ad_loaded", new AnalyticPayload("ad-2", ""), "", "core");
            // The wait stays inside try so the event is built and sent while the Arabic default
            // locale is still set; restoring the locale first could let the event be formatted
            // after the change.
            await(() -> !server.received("/analytics/event").isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
        String time = server.received("/analytics/event").get(0).json().optString("dateTime");
        // The pattern needs ASCII digits: a four-digit year, two-digit fields, a T separator and a
        // signed hh:mm offset.
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
    }

    /** A banner whose activity is gone still reports to its listener, on the main thread. */
    @Test
    public void bannerReportsAfterItsActivityIsReleased() throws Exception {
        // The ad is built directly rather than through DortanexCore, so the test holds the
        // BannerAd and can reach its private state.
        BannerAd ad = new BannerAd(new AdConfig("app-key-1", "banner-r", server.url(), "Madex", "android", false, "en"), activity);
        List<String> calls = new CopyOnWriteArrayList<>();
        // A dynamic proxy records each listener method's name; returning null is enough because
        // the methods called here return nothing.
        ad.setListener((DspBannerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DspBannerListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // The ad holds its activity in a WeakReference field declared on MultiCreativeAd; clearing
        // it acts as if the activity had been garbage collected.
        Field owner = MultiCreativeAd.class.getDeclaredField("activity");
        owner.setAccessible(true);
        ((WeakReference<?>) owner.get(ad)).clear();
        ad.onAdLoaded();
        ad.onAdClosed();
        // The callbacks are posted to the main looper, so they arrive only when it is idled and in
        // posting order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAdLoaded", "onAdClosed"), calls);
        // Destroys the ad so it is not left behind once the test ends.
        ad.destroyAd();
    }

    @Test
    public void failedEventIsStoredAndSentByTheNextEventsService() throws Exception {
        SharedPreferences store = activity.getSharedPreferences("DortanexEventStorage", Context.MODE_PRIVATE);
        // Resets the static store first, so the service below opens the same preferences file this
        // test reads.
        restartEventsService();
        // With a 503 reply the send fails and the event must be written to the preferences store,
        // giving exactly one entry.
        server.setEventStatus(503);
        new EventsService(activity).makeEvent("ad_loaded", new AnalyticPayload("ad-1", ""), "", "core");
        await(() -> store.getAll().size() == 1);

        server.setEventStatus(200);
        // A second "process" after the server recovers must replay the stored event and then
        // delete it.
        restartEventsService();
        await(() -> store.getAll().isEmpty());
        List<MadexAdServer.Received> events = server.received("/analytics/event");
        // The server logs both the failed and the replayed attempt, and their bodies must match
        // byte for byte.
        assertEquals(2, events.size());
        assertEquals(events.get(0).body, events.get(1).body);
    }

    /** A new process: the next EventsService opens the store and replays what it holds. */
    private void restartEventsService() throws Exception {
        Field storage = EventsService.class.getDeclaredField("storage");
        storage.setAccessible(true);
        // The field is static, so null is passed as the target; the next constructor then sees no
        // store and opens one.
        storage.set(null, null);
        new EventsService(activity);
    }

    private void initialize() {
        DortanexCore.initialize("app-key-1", recorder);
        await(() -> recorder.calls.contains("initSuccess"));
    }

    private void load(int adType, String placement, int followUps, String loaded) {
        initialize();
        // addPlacement is given "banner", 5000, the follow-up count and null; every caller in this
        // file passes the same arguments apart from the placement and count.
        server.addPlacement(placement, "banner", 5000, followUps, null);
        DortanexCore.loadAd(activity, adType, placement);
        await(() -> recorder.calls.contains(loaded));
        assertTrue(DortanexCore.isAdLoaded(adType, placement));
    }

    static void awaitSdkThreads() {
        // Scans every live thread and joins each one carrying the SDK's thread name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("dortanex.tech.thread")) {
                try {
                    // Waits at most 5 s per thread, so a stuck thread delays the test instead of
                    // hanging it.
                    thread.join(5000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; any later join in this loop then throws again
                    // at once, so the remaining threads are not waited for.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for the HTTP and SDK threads. */
    static void await(BooleanSupplier condition) {
        // Allows 10 s in total; the condition is checked before each idle, so one that already
        // holds returns at once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Runs the callbacks that SDK and HTTP threads posted to the main looper; without this
            // most conditions would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to run between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Implements all four listener interfaces so one instance can be registered everywhere; each
     * callback appends a fixed name.
     */
    static final class Recorder implements InitializationListener, InterstitialListener, RewardedListener, BannerListener {
        /**
         * Callbacks may run on any thread, so a thread-safe list is used and awaits can read it
         * while it grows.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Holds only the most recent error; each failure callback sets it before appending its
         * name, so once await sees the name the error is already visible.
         */
        volatile AdException error;

        @Override public void onInitializeSuccess() { calls.add("initSuccess"); }
        @Override public void onInitializeFailed(AdException e) { error = e; calls.add("initFailed"); }
        @Override public void onInterstitialLoaded(AdPayload p) { calls.add("interstitialLoaded"); }
        @Override public void onInterstitialLoadFail(AdPayload p, AdException e) { error = e; calls.add("interstitialLoadFail"); }
        @Override public void onInterstitialShown(AdPayload p) { calls.add("interstitialShown"); }
        @Override public void onInterstitialShowFailed(AdPayload p, AdException e) { error = e; calls.add("interstitialShowFailed"); }
        @Override public void onInterstitialClosed(AdPayload p) { calls.add("interstitialClosed"); }
        @Override public void onRewardedLoaded(AdPayload p) { calls.add("rewardedLoaded"); }
        @Override public void onRewardedLoadFail(AdPayload p, AdException e) { error = e; calls.add("rewardedLoadFail"); }
        @Override public void onRewardedShown(AdPayload p) { calls.add("rewardedShown"); }
        @Override public void onRewardedShowFailed(AdPayload p, AdException e) { error = e; calls.add("rewardedShowFailed"); }
        @Override public void onRewardedVideoStarted(AdPayload p) { calls.add("rewardedVideoStarted"); }
        @Override public void onRewardedVideoCompleted(AdPayload p) { calls.add("rewardedVideoCompleted"); }
        @Override public void onUserRewarded(AdPayload p) { calls.add("userRewarded"); }
        @Override public void onRewardedClosed(AdPayload p) { calls.add("rewardedClosed"); }
        @Override public void onBannerLoaded(AdPayload p) { calls.add("bannerLoaded"); }
        @Override public void onBannerLoadFailed(AdPayload p, AdException e) { error = e; calls.add("bannerLoadFailed"); }
        @Override public void onBannerShown(AdPayload p) { calls.add("bannerShown"); }
        @Override public void onBannerShowFailed(AdPayload p, AdException e) { error = e; calls.add("bannerShowFailed"); }
        @Override public void onBannerClosed(AdPayload p) { calls.add("bannerClosed"); }
        @Override public void onBannerImpression(AdPayload p) { calls.add("bannerImpression"); }
    }
}
