/*
 * Drives the ad screens: interstitial and rewarded activities opened by showAd, and banner views
 * placed in a layout. Robolectric records started activities without launching them, so open
 * builds the screen from the recorded Intent. Time-based behaviour such as page timers, skip
 * countdowns and banner refresh is driven by advancing the paused main looper's clock with idleFor
 * rather than by sleeping. The await helper and Recorder come from DortanexCoreTest, and setUp
 * initializes the SDK before each test.
 */
package dortanex.tech.core;

import static dortanex.tech.core.DortanexCoreTest.await;
import static dortanex.tech.core.DortanexCoreTest.awaitSdkThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.activities.BaseAdActivity;
import dortanex.tech.dsp.presentation.activities.InterstitialAdActivity;
import dortanex.tech.dsp.presentation.activities.RewardedAdActivity;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import stubs.madex.MadexAdServer;

@RunWith(RobolectricTestRunner.class)
public class DortanexScreensTest {
    private MadexAdServer server;
    private Activity activity;
    /**
     * A new Recorder per test instance, so call names from earlier tests are not seen.
     */
    private final DortanexCoreTest.Recorder recorder = new DortanexCoreTest.Recorder();

    @Before
    public void setUp() throws Exception {
        server = new MadexAdServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DortanexCore.setCustomParams("PUBLISHER_URL", server.url());
        DortanexCore.setCustomParams("CABINET", "Madex");
        DortanexCore.setInterstitialListener(recorder);
        DortanexCore.setRewardedListener(recorder);
        DortanexCore.setBannerListener(recorder);
        awaitSdkThreads();
        // Every test here needs an initialized SDK, so setUp waits for initSuccess.
        DortanexCore.initialize("app-key-1", recorder);
        await(() -> recorder.calls.contains("initSuccess"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void interstitialShowsItsPagesCountsTheClickAndCloses() throws Exception {
        // The placement has one follow-up page, and its settings turn on the skip button with no
        // delay, so the action button shows from the start.
        server.addPlacement("inter-s", "banner", 5000, 1, new JSONObject().put("skipButton", true).put("skipDelay", 0));
        InterstitialAdActivity screen = show(DortanexCore.INTERSTITIAL, "inter-s", "interstitialLoaded", InterstitialAdActivity.class);
        await(() -> recorder.calls.contains("interstitialShown"));
        WebView first = screen.getWebView();
        // The current page's WebView is the only child placed in the webview container.
        assertSame(first, ((ViewGroup) screen.findViewById(R.id.webview)).getChildAt(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action_button).getVisibility());

        // Simulates the user following a link in the page; the SDK counts this as a click and
        // moves on to the next page.
        shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, server.url() + "/landing");
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the follow-up page, which gets a new WebView in the container.
        assertEquals(1, screen.getCurrentIndex());
        assertNotSame(first, ((ViewGroup) screen.findViewById(R.id.webview)).getChildAt(0));
        // A click is tracked both on the server's /track/click and as an ad_clicked analytics
        // event.
        await(() -> server.received("/track/click").size() == 1 && server.eventNames().contains("ad_clicked"));

        // With the skip button on and no delay, the action button closes the ad.
        screen.findViewById(R.id.action_button).performClick();
        await(() -> recorder.calls.contains("interstitialClosed"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void interstitialStoriesGoOnAfterAPauseWithoutStop() {
        server.addPlacement("inter-p", "banner", 2000, 1, null);
        ActivityController<InterstitialAdActivity> screen = open(DortanexCore.INTERSTITIAL, "inter-p", "interstitialLoaded", InterstitialAdActivity.class);
        // 500 ms pass before a pause with no onStop, then 1600 ms after resume; 2100 ms in total
        // is past the 2000 passed to addPlacement.
        idleFor(500);
        screen.pause().resume();
        idleFor(1600);
        // Index 1 shows the page timer kept running through pause and resume.
        assertEquals(1, screen.get().getCurrentIndex());
    }

    @Test
    public void rewardedCountsDownAndRewardsTheWholeAd() throws Exception {
        // Two pages, the creative and one follow-up, with a 2000 ms skip delay.
        server.addPlacement("rewarded-s", "video", 4000, 1, new JSONObject().put("skipButton", true).put("skipDelay", 2000));
        RewardedAdActivity screen = show(DortanexCore.REWARDED, "rewarded-s", "rewardedLoaded", RewardedAdActivity.class);
        pageLoaded(screen);
        // Both the action button and the page counter contain a view with the id action_btn, so
        // each is looked up inside its own parent.
        Button button = screen.findViewById(R.id.action_button).findViewById(R.id.action_btn);
        Button counter = screen.findViewById(R.id.drum_counter_layout).findViewById(R.id.action_btn);

        // 500 ms into the 2000 ms delay, 1500 ms remain, shown rounded up as 2, and the button
        // stays disabled until the delay ends.
        idleFor(500);
        assertEquals("Следующее через 2", button.getText().toString());
        assertFalse(button.isEnabled());
        assertEquals("1/2", counter.getText().toString());
        // At 2100 ms the delay has passed and the button switches to its skip label.
        idleFor(1600);
        assertEquals("Пропустить", button.getText().toString());
        button.performClick();

        // The skip moves to the next page at once, without idling the looper.
        assertEquals(1, screen.getCurrentIndex());
        // Robolectric loads no page, so the second page's load has to be reported by hand before
        // its timer is checked.
        pageLoaded(screen);
        assertEquals("2/2", counter.getText().toString());
        // 2100 ms on the last page is past the 2000 ms delay, so the button now shows its close
        // label.
        idleFor(2100);
        assertEquals("Закрыть", button.getText().toString());
        screen.findViewById(R.id.action_button).performClick();
        await(() -> recorder.calls.contains("rewardedClosed"));
        // Closing after both pages were reached counts as watching the whole ad, so the reward and
        // the video-completed callbacks both fire.
        assertTrue(recorder.calls.contains("userRewarded"));
        assertTrue(recorder.calls.contains("rewardedVideoCompleted"));
    }

    @Test
    public void rewardedClosedEarlyGivesNoReward() {
        // One page with no follow-ups; closing happens 1000 ms in, well before the end.
        server.addPlacement("rewarded-e", "video", 4000, 0, null);
        RewardedAdActivity screen = show(DortanexCore.REWARDED, "rewarded-e", "rewardedLoaded", RewardedAdActivity.class);
        idleFor(1000);
        // Back does not close a rewarded ad directly; it opens a confirmation dialog.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the one that leaves the ad here, as rewardedClosed follows it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> recorder.calls.contains("rewardedClosed"));
        // Leaving early reports the close but never the reward.
        assertFalse(recorder.calls.contains("userRewarded"));
    }

    @Test
    public void bannerWithoutASizeAtItsFirstDrawIsScaledOnceItHasOne() {
        server.addPlacement("banner-z", "banner", 0, 0, null);
        load(DortanexCore.BANNER, "banner-z", "bannerLoaded");
        BannerView bannerView = DortanexCore.getBannerView("banner-z");
        FrameLayout root = new FrameLayout(activity);
        // Zero-by-zero layout params give the banner no size on its first layout pass.
        root.addView(bannerView, new FrameLayout.LayoutParams(0, 0));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // With no size there is nothing to scale against, so the scale stays exactly 1.
        assertEquals(1f, bannerView.getScaleX(), 0f);

        bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The 336 dp slot is scaled down to the 320 dp wide screen.
        assertEquals(320f / 336, bannerView.getScaleX(), 0.001f);
    }

    @Test
    public void bannerShowsRefreshesAndClosesWithItsButton() {
        // Turns on the close button and a 10 s refresh for banners loaded after this call.
        DortanexCore.setBannerCustomSettings(BannerSettings.builder().setShowCloseButton(true).setRefreshIntervalSeconds(10).build());
        // Lets any SDK-thread work started by the settings call finish before the banner is
        // loaded.
        awaitSdkThreads();
        server.addPlacement("banner-s", "banner", 0, 0, null);
        load(DortanexCore.BANNER, "banner-s", "bannerLoaded");
        BannerView bannerView = DortanexCore.getBannerView("banner-s");
        // The banner must be attached and drawn before it reports shown and an impression.
        activity.setContentView(bannerView);
        await(() -> recorder.calls.contains("bannerShown") && recorder.calls.contains("bannerImpression"));
        DortanexBannerView banner = (DortanexBannerView) bannerView.getChildAt(0);
        ViewGroup container = banner.findViewById(R.id.container);
        View first = container.getChildAt(0);
        View close = banner.findViewById(R.id.action_button);
        assertTrue(first instanceof WebView);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Advances the main looper clock by the 10 s refresh interval, so the refresh comes due.
        idleFor(10_000);
        await(() -> container.getChildAt(0) != first);
        // The refresh makes a second /dsp/ad request and puts a new view in place of the first
        // WebView.
        assertEquals(2, server.received("/dsp/ad").size());
        // The refreshed creative is tracked as a second view on the server.
        await(() -> server.received("/track/view").size() == 2);

        close.performClick();
        await(() -> recorder.calls.contains("bannerClosed"));
    }

    /**
     * Unlike DortanexCoreTest's load, this one relies on setUp for init and does not check
     * isAdLoaded.
     */
    private void load(int adType, String placement, String loaded) {
        DortanexCore.loadAd(activity, adType, placement);
        await(() -> recorder.calls.contains(loaded));
    }

    private <T extends BaseAdActivity> T show(int adType, String placement, String loaded, Class<T> screen) {
        return open(adType, placement, loaded, screen).get();
    }

    private <T extends BaseAdActivity> ActivityController<T> open(int adType, String placement, String loaded, Class<T> screen) {
        load(adType, placement, loaded);
        DortanexCore.showAd(activity, adType, placement);
        // showAd may start the screen after some SDK work, so the test waits until an Intent has
        // been recorded.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds and fully sets up the screen from the SDK's own Intent, so it gets the same
        // extras a real launch would.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The WebView's page finished loading (a Robolectric WebView loads nothing). */
    private static void pageLoaded(BaseAdActivity screen) {
        WebView webView = screen.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
    }

    private static void idleFor(long ms) {
        // Moves the paused main looper's fake clock forward and runs every task that falls due; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
