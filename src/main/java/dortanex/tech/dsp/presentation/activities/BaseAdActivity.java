package dortanex.tech.dsp.presentation.activities;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.presentation.ads.VideoJsBridge;
import dortanex.tech.dsp.presentation.views.ActionButton;
import dortanex.tech.dsp.presentation.views.AdInfoDialog;
import dortanex.tech.dsp.presentation.views.Informer;
import dortanex.tech.dsp.presentation.views.ViewUtils;
import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.AdTimer;
import dortanex.tech.dsp.unfiled.CreativeWebViewClient;

/**
 * Fullscreen player of a list of creatives, one at a time in the R.id.webview container. Each
 * creative runs a display timer: the action button (skip, next or close) comes once its delay
 * has passed, and the end of the timer or of the creative's video ends the creative. The
 * creative's page reports its video through the VideoJsBridge named "DortanexBridge".
 */
public abstract class BaseAdActivity extends AppCompatActivity implements VideoJsBridge {
    protected List<AdCreative> ads = new ArrayList<>();
    protected float volume = 1f;

    private AdConfig settings;
    /**
     * Index into ads; getCurrentAd gives null when it is out of range, as with an empty list.
     */
    private int currentIndex = 0;
    private AdTimer displayTimer;
    /**
     * Zero means the action button may show; the back press and the button both test it.
     */
    private long remainingDelay = 0;
    private boolean exitDialogShown = false;
    /**
     * Index of the creative whose page has finished; -1 lets the first page of creative 0 count.
     */
    private int readyIndex = -1;

    public String getAdKey() {
        // Null when the intent has no "ID" extra.
        return getIntent().getStringExtra("ID");
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AdCreative getCurrentAd() {
        return currentIndex >= 0 && currentIndex < ads.size() ? ads.get(currentIndex) : null;
    }

    public AdResponse getAd() {
        AdCreative ad = getCurrentAd();
        return ad == null ? null : ad.response;
    }

    public AdConfig getSettings() {
        return settings;
    }

    public void setConfig(AdConfig settings) {
        this.settings = settings;
    }

    /**
     * Milliseconds until the action button of the current creative may show.
     */
    public long getRemainingDelay() {
        return remainingDelay;
    }

    public WebView getWebView() {
        AdCreative ad = getCurrentAd();
        return ad == null ? null : ad.getWebView();
    }

    public WebViewClient getWebViewClient() {
        // A new client on each call, bound to this activity.
        return new CreativeClient();
    }

    /**
     * Reports the creative's page to this activity: its links and the end of its loading.
     */
    private final class CreativeClient extends CreativeWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return BaseAdActivity.this.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            BaseAdActivity.this.onPageFinished(url, view);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Back on the last creative once its action button is due ends the ad as that button does;
     * on an earlier one it closes the ad; before the button is due it asks through the exit
     * dialog.
     */
    public void handleBackPress() {
        // The wait is checked first, so back before the button is due always asks, even on the
        // last creative. With no creatives, currentIndex 0 is at least -1 and the ad closes.
        if (remainingDelay > 0) {
            showExitDialog();
        } else if (currentIndex >= ads.size() - 1) {
            onNextClicked();
        } else {
            closeAd();
        }
    }

    public void showExitDialog() {
    }

    public boolean canShowExitDialog() {
        // The dialog shows at most once until resumeCountdown clears the flag.
        return !exitDialogShown && !isFinishing();
    }

    /**
     * The countdown waits while the dialog is open.
     */
    public void markExitDialogShown() {
        exitDialogShown = true;
        if (displayTimer != null) {
            displayTimer.pause();
        }
    }

    public void resumeCountdown() {
        // Clearing the flag lets onResume resume the timer again.
        exitDialogShown = false;
        if (displayTimer != null) {
            displayTimer.resume();
        }
    }

    public void setupViews() {
        View actionButton = findViewById(R.id.action_button);
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
    }

    public void setupListeners() {
        View actionButton = findViewById(R.id.action_button);
        if (actionButton != null) {
            actionButton.setOnClickListener(v -> onNextClicked());
        }
    }

    public void setupDebugButton() {
        View debugButton = findViewById(R.id.debug_button);
        if (debugButton == null) {
            return;
        }
        // Without settings the debug button stays hidden.
        boolean debug = settings != null && settings.debug;
        debugButton.setVisibility(debug ? View.VISIBLE : View.GONE);
        debugButton.setOnClickListener(v -> AdInfoDialog.show(this, settings));
    }

    public void showInformer() {
        Informer informer = findViewById(R.id.informer);
        if (informer != null && settings != null) {
            informer.bindConfig(this, settings);
        }
    }

    public void showAdvertiser() {
        TextView title = findViewById(R.id.advert_title);
        if (title != null) {
            // Any locale other than "en", or none, gets the other string.
            boolean english = settings != null && Objects.equals(settings.locale, "en");
            title.setText(english ? R.string.advert_en : R.string.advert_ru);
        }
    }

    /**
     * Sizes the creative's frame to the creative's own size in dp when it has one, within the
     * screen.
     */
    public void applyLayout(AdCreative ad, float density) {
        View frame = findViewById(R.id.webview);
        AdResponse response = ad.response;
        // A creative without a positive width and height keeps the frame's layout size.
        if (frame == null || response.getWidth() <= 0 || response.getHeight() <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        // Each side is capped at the display, so a creative larger than the screen is cut to it.
        params.width = Math.min(ViewUtils.Helper.dpToPx(response.getWidth(), density), getResources().getDisplayMetrics().widthPixels);
        params.height = Math.min(ViewUtils.Helper.dpToPx(response.getHeight(), density), getResources().getDisplayMetrics().heightPixels);
        frame.setLayoutParams(params);
    }

    public void setCardRadius(float radius) {
        View frame = findViewById(R.id.webview);
        if (frame instanceof CardView) {
            ((CardView) frame).setRadius(radius);
        }
    }

    /**
     * Puts the current creative's WebView into the frame and loads its markup again, so that
     * this activity hears when the page is ready, and starts the creative's display timer.
     */
    public void loadContent() {
        ViewGroup frame = findViewById(R.id.webview);
        AdCreative ad = getCurrentAd();
        WebView webView = getWebView();
        if (frame == null || ad == null || webView == null) {
            return;
        }
        // Takes the previous creative's WebView out of the frame.
        frame.removeAllViews();
        // A view has one parent, so a WebView still held elsewhere, such as by a pager page, is
        // taken off first.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.setWebViewClient(getWebViewClient());
        // The bridge is only seen by pages loaded after this call, which is why the markup is
        // loaded again below.
        webView.addJavascriptInterface(this, "DortanexBridge");
        frame.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadDataWithBaseURL(null, ad.response.getMarkup(), "text/html", "utf-8", null);
        // The timer starts with the load, not when the page is ready.
        startDisplayTimer(ad);
    }

    public void showContent() {
        View frame = findViewById(R.id.webview);
        if (frame != null) {
            frame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A page may finish more than once; the creative is ready the first time.
     */
    public void onPageFinished(String url, WebView webView) {
        // Showing the same index again does not make it ready a second time.
        if (readyIndex == currentIndex) {
            return;
        }
        readyIndex = currentIndex;
        onContentReady();
    }

    /**
     * The page of the current creative is loaded: show it at the current volume.
     */
    public void onContentReady() {
        showContent();
        setVolume(volume);
    }

    public void trackImpression() {
        AdCreative ad = getCurrentAd();
        // The impression is marked once per creative.
        if (ad != null && !ad.isShown()) {
            ad.markShown();
            ad.markViewable();
        }
    }

    /**
     * The display timer of a creative runs for its duration; a skippable creative's action
     * button is due after its skip delay, any other's at the end.
     */
    public void startDisplayTimer(AdCreative ad) {
        cancelDisplayTimer();
        if (ad == null) {
            return;
        }
        long duration = ad.getDuration();
        // Duration 15000 with skip delay 5000 gives 5000; skip delay 20000 gives 15000; a
        // non-skippable creative waits the full 15000.
        long delay = ad.response.hasSkipButton() ? Math.min(ad.response.getSkipDelay(), duration) : duration;
        remainingDelay = Math.max(0, delay);
        // With no duration the delay is always 0, so the button shows at once, no timer runs and
        // onPlaybackEnded is not called.
        if (duration <= 0) {
            updateActionButtonVisibility();
            return;
        }
        displayTimer = new AdTimer(duration) {
            @Override
            protected void onTick(long remaining, long elapsed) {
                // The button is shown once, on the first tick at or past the delay. Delay 5000:
                // elapsed 4000 leaves 1000 and counts down; 5000 shows the button; later ticks do
                // nothing.
                boolean wasWaiting = remainingDelay > 0;
                remainingDelay = Math.max(0, delay - elapsed);
                if (remainingDelay > 0) {
                    // The wait is passed as the duration argument.
                    BaseAdActivity.this.onTick(delay, elapsed);
                } else if (wasWaiting) {
                    updateActionButtonVisibility();
                }
            }

            @Override
            protected void onFinish() {
                // Cleared before onPlaybackEnded, so the finished timer is not cancelled or
                // resumed later.
                displayTimer = null;
                remainingDelay = 0;
                onPlaybackEnded();
            }
        };
        displayTimer.start();
    }

    private void cancelDisplayTimer() {
        if (displayTimer != null) {
            // Once cancelled and dropped, pause, resume and cancel have nothing to act on.
            displayTimer.cancel();
            displayTimer = null;
        }
    }

    /**
     * A display timer tick, while the action button waits, with the wait and the time elapsed.
     */
    public void onTick(long duration, long elapsed) {
        updateCountdown(duration, elapsed);
    }

    public void updateCountdown(long duration, long elapsed) {
    }

    public void hideRemainingTime() {
    }

    /**
     * Once its delay has passed the action button shows: next while creatives follow, close on
     * the last one.
     */
    public void updateActionButtonVisibility() {
        AdCreative ad = getCurrentAd();
        if (ad == null || getRemainingDelay() > 0) {
            return;
        }
        // The last creative gets close; an earlier one gets next.
        if (currentIndex < ads.size() - 1) {
            showNextButton();
        } else {
            showCloseButton();
        }
    }

    /**
     * The whole button takes the tap (onNextClicked) unless a screen gives its inner button a
     * listener of its own.
     */
    private void showActionButton() {
        ActionButton actionButton = findViewById(R.id.action_button);
        if (actionButton == null) {
            return;
        }
        actionButton.setVisibility(View.VISIBLE);
        // Progress starts from 0 each time the button shows.
        actionButton.setProgress(0);
        View button = actionButton.findViewById(R.id.action_btn);
        if (button != null) {
            // With no listener and no clicks, a tap goes through to the outer action_button's
            // listener set in setupListeners.
            button.setOnClickListener(null);
            button.setClickable(false);
        }
        setActionEnabled(true);
    }

    public void showCloseButton() {
        // Posted to the UI thread, because the timer and the bridge also call this.
        runOnUiThread(this::showActionButton);
    }

    /**
     * Next is a skip unless the screen shows it otherwise.
     */
    public void showNextButton() {
        showSkipButton();
    }

    public void showSkipButton() {
        runOnUiThread(this::showActionButton);
    }

    public void setActionEnabled(boolean enabled) {
        View actionButton = findViewById(R.id.action_button);
        if (actionButton == null) {
            return;
        }
        actionButton.setEnabled(enabled);
        // A disabled button is dimmed to 0.6 alpha.
        actionButton.setAlpha(enabled ? 1f : 0.6f);
        View button = actionButton.findViewById(R.id.action_btn);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    public void resetProgress() {
        ActionButton actionButton = findViewById(R.id.action_button);
        if (actionButton != null) {
            actionButton.setProgress(0);
        }
    }

    /**
     * The action button: the next creative, or the end of the ad after the last one.
     */
    public void onNextClicked() {
        if (currentIndex < ads.size() - 1) {
            onStoryCompleted();
        } else {
            closeAd();
        }
    }

    public void onStoryCompleted() {
        showNextAd();
    }

    /**
     * A skipped creative gives way to the next one; skipping the last one closes the ad.
     */
    public void skipAd() {
        if (currentIndex < ads.size() - 1) {
            showNextAd();
        } else {
            closeAd();
        }
    }

    public void onSkipRequested() {
        skipAd();
    }

    public void showNextAd() {
        // On the last creative nothing happens; closing is left to the callers.
        if (currentIndex < ads.size() - 1) {
            showPage(currentIndex + 1, true);
        }
    }

    public void showPage(int index, boolean animated) {
        if (index < 0 || index >= ads.size()) {
            return;
        }
        // The old timer stops before the index moves, so its ticks cannot act on the new creative.
        cancelDisplayTimer();
        currentIndex = index;
        // loadContent sets the real wait; if it returns early, the wait stays 0 and no timer runs.
        remainingDelay = 0;
        View actionButton = findViewById(R.id.action_button);
        if (actionButton != null) {
            // Hidden until the new creative's wait has passed.
            actionButton.setVisibility(View.GONE);
        }
        loadContent();
        View frame = findViewById(R.id.webview);
        if (animated && frame != null) {
            frame.setAlpha(0f);
            frame.animate().alpha(1f).setDuration(200).start();
        }
    }

    public void onPlaybackEnded() {
        // The end of playback, from the timer or from the page's video, lifts the wait even before
        // the skip delay.
        remainingDelay = 0;
        updateActionButtonVisibility();
    }

    public void onTimeUp() {
        closeAd();
    }

    public void onShowFailed(String message) {
        closeAd();
    }

    public void onStarted() {
    }

    public void onProgress(long elapsed, long total) {
    }

    /**
     * Plays the current creative's media, at the current volume.
     */
    public void startPlayback() {
        WebView webView = getWebView();
        if (webView != null) {
            // Each media element of the page is played; with none, nothing happens.
            webView.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){m.play();});", null);
        }
    }

    public void setVolume(float volume) {
        // Clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
        this.volume = Math.max(0f, Math.min(1f, volume));
        WebView webView = getWebView();
        if (webView != null) {
            // Locale.US keeps a decimal point, so 0.5 is written 0.50, never 0,50, which the
            // script could not parse.
            webView.evaluateJavascript(String.format(Locale.US,
                    "document.querySelectorAll('video,audio').forEach(function(m){m.volume=%1$.2f;m.muted=%2$s;});",
                    this.volume, this.volume == 0f), null);
        }
        View soundButton = findViewById(R.id.sound_button);
        if (soundButton != null) {
            // A muted sound button is shown at half alpha.
            soundButton.setAlpha(this.volume == 0f ? 0.5f : 1f);
        }
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The result of openUrl decides whether the WebView keeps the link.
        return ViewUtils.Helper.openUrl(this, url);
    }

    public void releaseResources() {
        cancelDisplayTimer();
        ViewGroup frame = findViewById(R.id.webview);
        if (frame != null) {
            // The WebView is only detached here.
            frame.removeAllViews();
        }
    }

    public void closeAd() {
        releaseResources();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown waits while the activity is in the background.
        if (displayTimer != null) {
            displayTimer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not resumed while the exit dialog is open; resumeCountdown does that.
        if (displayTimer != null && !exitDialogShown) {
            displayTimer.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before the activity is torn down.
        cancelDisplayTimer();
        super.onDestroy();
    }

    @JavascriptInterface
    @Override
    public void reportComplete() {
        // Bridge calls arrive on a WebView background thread, so each one is posted to the UI
        // thread.
        runOnUiThread(this::onPlaybackEnded);
    }

    @JavascriptInterface
    @Override
    public void reportProgress(float complete, float duration) {
        // Seconds become milliseconds: 2.5 and 30 give 2500 and 30000.
        runOnUiThread(() -> onProgress((long) (complete * 1000), (long) (duration * 1000)));
    }

    @JavascriptInterface
    @Override
    public void reportError(String message) {
        runOnUiThread(() -> onShowFailed(message));
    }

    @JavascriptInterface
    @Override
    public void reportVideoStarted() {
        runOnUiThread(this::onStarted);
    }
}
