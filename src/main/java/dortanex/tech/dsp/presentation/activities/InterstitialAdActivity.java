/*
 * Shows a series of ad creatives that arrive over the default EventBus: onCreate registers and
 * posts AdOpenedEvent, and onSetViewEvent, for a matching ad key, installs the creatives, layout
 * and options, then starts one of two flows. Non-video creatives with several stories get a row of
 * progress bars and a StoryProgressTimer in session, while video creatives get a mute toggle, a
 * display timer and playback. Each completed story marks its creative shown, fills the previous
 * bar, restarts the timer and posts AdShownEvent. Clicks, show failures and closing are also
 * reported as events keyed by getAdKey(), and the lifecycle callbacks pause, resume or cancel
 * session.
 */
package dortanex.tech.dsp.presentation.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.views.ActionButton;
import dortanex.tech.dsp.presentation.views.CircleActionButton;
import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.presentation.views.ViewUtils;
import dortanex.tech.dsp.unfiled.AdTimer;

public class InterstitialAdActivity extends BaseAdActivity {
    /**
     * Story timer; it is created only in the multi-story non-video flow and stays null otherwise,
     * so every use checks for null first.
     */
    private AdTimer session;

    /**
     * Returns the live field itself, so callers outside the instance can read and change the same
     * bars the activity fills.
     */
    public static ArrayList getProgressBars(InterstitialAdActivity activity) {
        return activity.progressBars;
    }

    private void startStoryTimer() {
        AdCreative ad = getCurrentAd();

        if (ad == null) {
            return;
        }

        long interval = ad.getDuration();
        // Counts the stories from the current one to the end, e.g. 3 ads at index 1 give 2.
        int nextStoryNumber = ads.size() - getCurrentIndex();

        // Any earlier session must already be cancelled; onStoryCompleted clears it before calling
        // this.
        session = new StoryProgressTimer(this, interval, nextStoryNumber, interval);

        session.start();
    }

    private final ArrayList<ProgressBar> progressBars = new ArrayList<>();

    /**
     * Adds one horizontal bar per creative to stories_container, in ad order, so bar i belongs to
     * ads[i]; each runs from 0 to 100 and is filled in onStoryCompleted.
     */
    private void createProgressBars() {
        LinearLayout linearLayout = findViewById(R.id.stories_container);

        for (int i = 0; i < ads.size(); i++) {
            ProgressBar progressBar = new ProgressBar(
                    this, null, android.R.attr.progressBarStyleHorizontal);
            Drawable progressDrawable = ContextCompat.getDrawable(
                    this, R.drawable.stories_progress_bar_style);

            progressBar.setProgressDrawable(progressDrawable);

            // Width 0 with weight 1 splits the row evenly among the bars; the 4 height and margins
            // are raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 4);

            params.weight = 1.0f;
            params.setMargins(4, 0, 4,  0);

            progressBar.setLayoutParams(params);

            progressBar.setMax(100);
            progressBar.setProgress(0);

            linearLayout.addView(progressBar);

            progressBars.add(progressBar);
        }
    }

    private void setAdvertTitle() {
        TextView tableTextView = findViewById(R.id.advert_title);
        
        // Only locale "en" gets the English title; any other value, null included, falls back to
        // the Russian string.
        if (Objects.equals(getSettings().locale, "en")) {
            tableTextView.setText(R.string.advert_en);
        } else {
            tableTextView.setText(R.string.advert_ru);
        }
    }

    private void setActionButtonSize(int value) {
        CircleActionButton actionButton = findViewById(R.id.action_button);

        actionButton.setButtonSize(value);
    }

    @Override
    public void handleBackPress() {
        AdCreative ad = getCurrentAd();

        // Video ads cannot be left early; the close button is shown instead
        if (ad != null && ad.getType().equals("video")) {
            showCloseButton();
        } else {
            super.handleBackPress();
        }
    }

    /**
     * No-op: this activity takes no action on progress reports.
     */
    @Override
    public void onProgress(long elapsed, long total) {
    }

    @Override
    public void onPageFinished(String url, WebView webView) {
        AdCreative ad = getCurrentAd();

        if (ad == null) {
            return;
        }

        // Banner creatives skip the base page-finished handling; a missing creative is ignored as
        // well.
        if (!ad.getType().equals("banner")) {
            super.onPageFinished(url, webView);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AdCreative ad = getCurrentAd();

        if (ad == null) {
            return false;
        }

        // Every click with a current creative is reported before deciding how to navigate.
        EventBus.getDefault().post(new AdClickEvent(getAdKey(), ad.response));

        int number = getCurrentIndex();
        boolean done = ad.getType().equals("video");

        // Video creatives and the last story use the base handling; otherwise the story advances
        // and the link opens through ViewUtils, e.g. with 3 ads, index 1 is below 2 and advances.
        if (done || number >= ads.size() - 1) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            runOnUiThread(this::onStoryCompleted);
            return ViewUtils.Helper.openUrl(this, url);
        }
    }

    @Override
    public void showCloseButton() {
        AdCreative ad = getCurrentAd();

        if (ad != null) {
            // View changes go through runOnUiThread so they happen on the UI thread whichever
            // thread calls this.
            runOnUiThread(() -> {
                ActionButton actionBtn = findViewById(R.id.action_button);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_close);
                Button button = actionBtn.findViewById(R.id.action_btn);

                button.setBackground(drawable);
                setActionButtonSize(ad.getCloseButtonSize());
            });
        }

        // The base call runs even when no creative is current.
        super.showCloseButton();
    }

    @Override
    public void updateActionButtonVisibility() {
        long remainingTime = getRemainingDelay();

        // Keeps the button hidden while a delay remains, before the base visibility handling runs.
        if (remainingTime > 0) {
            findViewById(R.id.action_button).setVisibility(View.INVISIBLE);
        }

        super.updateActionButtonVisibility();
    }

    @Override
    public void onStoryCompleted() {
        // The base call runs first; afterwards the current index is the new story, so ads[number]
        // is marked shown and bar number-1 is filled, e.g. moving from story 0 to 1 marks ads[1]
        // and fills bar 0.
        super.onStoryCompleted();

        int number = getCurrentIndex();

        ads.get(number).markShown();

        progressBars.get(number - 1).setProgress(100);

        // Restart the timer for the next story
        if (session != null) {
            session.cancel();
            session = null;
            // Reads the duration of the now-current creative for the new timer.
            startStoryTimer();
        }

        updateActionButtonVisibility();

        EventBus.getDefault().post(new AdShownEvent(getAdKey(), getAd()));
    }

    @Override
    public void onShowFailed(String message) {
        // The failure event is posted before the base handling runs.
        EventBus.getDefault().post(new ActivityShowFailEvent(
                getAdKey(), message, getAd()));

        super.onShowFailed(message);
    }

    @Override
    public void onPlaybackEnded() {
        AdCreative ad = getCurrentAd();

        if (ad == null) {
            return;
        }

        // Both branches run on the UI thread: a finished video closes the ad, other types use the
        // base behaviour.
        runOnUiThread(() -> {
            if (ad.getType().equals("video")) {
                closeAd();
            } else {
                super.onPlaybackEnded();
            }
        });
    }

    @Override
    public void onContentReady() {
    }

    @Override
    public void onTimeUp() {
        // Timer expiry hides the countdown and closes the ad.
        hideRemainingTime();
        closeAd();
    }

    @Override
    public void closeAd() {
        hideRemainingTime();
        // Listeners get ActivityCloseEvent before finish() starts teardown; onDestroy then
        // unregisters and cancels the timer.
        EventBus.getDefault().post(new ActivityCloseEvent(getAdKey()));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers before posting so this instance can receive the CreativesReadyEvent that
        // opening may trigger.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new AdOpenedEvent(getAdKey()));
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops any late CreativesReadyEvent from reaching a dying activity.
        EventBus.getDefault().unregister(this);
        if (session != null) {
            session.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (session != null) {
            // Pausing and resuming keep the story timer from running while the activity is not in
            // the foreground.
            session.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (session != null) {
            session.resume();
        }
    }

    @Subscribe
    public void onSetViewEvent(CreativesReadyEvent event) {
        // The default bus is shared, so events for other ad keys are ignored.
        if (!event.adKey.equals(getAdKey())) {
            return;
        }

        this.ads = event.stories;
        // The content view must be set before setupViews, setupListeners and every findViewById
        // below.
        setContentView(event.layoutId);
        setConfig(event.options);
        setupViews();
        setupListeners();

        float density = getResources().getDisplayMetrics().density;
        AdCreative ad = getCurrentAd();

        if (ad == null) {
            return;
        }

        // Both start hidden; the final updateActionButtonVisibility call decides whether the
        // button shows.
        findViewById(R.id.webview).setVisibility(View.GONE);
        findViewById(R.id.action_button).setVisibility(View.GONE);

        applyLayout(ad, density);
        loadContent();

        // Mutes only when the creative explicitly sets volume 0; otherwise the current volume is
        // left.
        if (ad.hasVolumeSetting() && ad.getVolumeSetting() == 0) {
            setVolume(0);
        }

        String type = ad.getType();

        if (!type.equals("video")) {
            findViewById(R.id.sound_layout).setVisibility(View.GONE);
            findViewById(R.id.remaning_time_layout).setVisibility(View.GONE);
            showContent();

            // The first creative is marked shown now because it is on screen; later ones are
            // marked in onStoryCompleted.
            ads.get(0).markShown();

            // Progress bars, title and story timer exist only with more than one creative; a
            // single one hides the header.
            if (ads.size() > 1) {
                setAdvertTitle();
                createProgressBars();
                startStoryTimer();
            } else {
                findViewById(R.id.drum_header).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.drum_header).setVisibility(View.GONE);
            findViewById(R.id.remaning_time_layout).setVisibility(View.GONE);
            showContent();

            WebView webView = getWebView();
            if (webView != null) {
                webView.setWebViewClient(getWebViewClient());
            }

            View soundButton = findViewById(R.id.sound_button);
            // Toggles between muted and full volume
            soundButton.setOnClickListener(v -> setVolume(1 - volume));
            // The display timer is started with the current creative before playback begins.
            startDisplayTimer(ads.get(getCurrentIndex()));

            startPlayback();
        }

        updateActionButtonVisibility();
    }

    @Override
    public void showNextButton() {
        AdCreative ad = getCurrentAd();

        if (ad != null) {
            runOnUiThread(() -> {
                ActionButton actionBtn = findViewById(R.id.action_button);
                Button button = actionBtn.findViewById(R.id.action_btn);
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_next);
                Log.d("dortanex", "1211");
                button.setBackground(drawable);
                setActionButtonSize(ad.getNextButtonSize());
            });
        }

        super.showNextButton();
    }

    @Override
    public void onSkipRequested() {
        skipAd();
    }

    @Override
    public void updateCountdown(long remainingTime, long elapsedTime) {
        ConstraintLayout remainingTimeContainer = findViewById(R.id.remaning_time_layout);

        if (remainingTimeContainer.getVisibility() != View.VISIBLE) {
            remainingTimeContainer.setVisibility(View.VISIBLE);
        }

        // Integer division truncates, then adds 1, e.g. remaining 5000 and elapsed 3500 give
        // 1500/1000 + 1 = 2 seconds; the value reaches 0 only once elapsed exceeds remaining by a
        // full second.
        long secondsRemaining = (remainingTime - elapsedTime) / 1000 + 1;
        TextView progressTextView = findViewById(R.id.progress_text);
        String newText = MessageFormat.format("Осталось {0} секунд", secondsRemaining);

        if (progressTextView.getText() != newText) {
            progressTextView.setText(newText);

            if (secondsRemaining <= 0) {
                hideRemainingTime();
            }
        }
    }

    @Override
    public void hideRemainingTime () {
        // After the base handling, the countdown container is set to GONE unless it already is.
        super.hideRemainingTime();

        View remainingTimeContainer = findViewById(R.id.remaning_time_layout);

        if (remainingTimeContainer.getVisibility() != View.GONE) {
            remainingTimeContainer.setVisibility(View.GONE);
        }
    }
}
