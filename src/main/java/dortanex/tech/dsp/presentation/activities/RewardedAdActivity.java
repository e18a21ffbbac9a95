/*
 * Runs a sequence of ad creatives held in the inherited ads list, moving between them by the
 * current index. On creation it registers with EventBus and posts AdCreatedEvent, then waits for
 * the matching RenderAdEvent to supply the creatives, content view and config before laying out
 * and loading the first one. Playback callbacks then advance the index, switch the action button
 * between countdown, skip and close states, and post tracking events. The activity finishes
 * through closeAd and unregisters in onDestroy.
 */
package dortanex.tech.dsp.presentation.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.views.ActionButton;
import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.unfiled.AdResponse;

/**
 * Rewarded multi-ad activity: plays entries of ads in order, drives the action button (countdown,
 * skip, close) and reports lifecycle through EventBus events keyed by getAdKey().
 */
public class RewardedAdActivity extends BaseAdActivity {

    @Override
    public void onTick(long timeLeft, long offset) {
        // The countdown is shown only on the first creative and only when more than one is queued;
        // with no current creative nothing is drawn.
        if (getCurrentAd() == null || getCurrentIndex() != 0 || ads.size() <= 1) {
            return;
        }
        updateCountdown(timeLeft, offset);
    }

    @Override
    public void showPage(int index, boolean animated) {
        // Page changes are never animated here, whatever the caller passes.
        super.showPage(index, false);
    }

    @Override
    public void updateCountdown(long timeLeft, long offset) {
        runOnUiThread(() -> {
            ActionButton actionButton = findViewById(R.id.action_button);
            Button button = actionButton.findViewById(R.id.action_btn);
            // Integer division truncates, so the +1 keeps a partly elapsed second on screen:
            // timeLeft 5500 and offset 500 give 5000/1000+1 = 6, and 4999 remaining gives 5.
            long ms = (timeLeft - offset) / 1000 + 1;
            actionButton.setVisibility(View.VISIBLE);
            button.setText(String.format(Locale.getDefault(), "Следующее через %d", ms));
            // The button stays disabled while the countdown is showing.
            setActionEnabled(false);
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL load the WebView attempts is reported as a click on the current ad before the
        // base class decides how to handle it.
        EventBus.getDefault().post(new TrackClickEvent(getAdKey(), getAd()));
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPlaybackEnded() {
        int index = getCurrentIndex();
        int lastIndex = ads.size() - 1;
        AdCreative ad = getCurrentAd();

        if (ad == null) {
            return;
        }

        // With one creative, lastIndex is 0 and index 0 goes straight to the close button; in a
        // longer list the first creative returns without action and middle ones use the base
        // handling.
        if (index < lastIndex) {
            if (index <= 0) {
                return;
            }
            super.onPlaybackEnded();
        } else {
            showCloseButton();
        }
    }

    @Override
    public void showCloseButton() {
        super.showCloseButton();
        runOnUiThread(() -> {
            Button button = findViewById(R.id.action_button).findViewById(R.id.action_btn);
            button.setText("Закрыть");
        });
    }

    @Override
    public void onContentReady() {
        super.onContentReady();
        updateCounter();
        updateActionButtonVisibility();
        trackImpression();
        int index = getCurrentIndex();
        // Reads the response straight from ads, so the current index must be in range here.
        AdResponse response = ads.get(index).response;
        // The view event carries the AdResponse of the entry at the current index, sent after the
        // impression has been tracked.
        EventBus.getDefault().post(new TrackViewEvent(getAdKey(), response));
    }

    @Override
    public void showSkipButton() {
        super.showSkipButton();
        runOnUiThread(() -> {
            ActionButton actionButton = findViewById(R.id.action_button);
            Button button = actionButton.findViewById(R.id.action_btn);
            actionButton.setVisibility(View.VISIBLE);
            button.setText("Пропустить");
            button.setOnClickListener(view -> skipAd());
        });
    }

    private void updateCounter() {
        ConstraintLayout counterView = findViewById(R.id.drum_counter_layout);
        Button button = counterView.findViewById(R.id.action_btn);
        // Shown one-based: index 1 of 3 creatives reads 2/3.
        int index = getCurrentIndex() + 1;
        int count = ads.size();

        if (count < 2) {
            counterView.setVisibility(View.GONE);
            return;
        }

        String text = String.format(Locale.getDefault(), "%d/%d", index, count);
        button.setText(text);
    }

    @Override
    public void onShowFailed(String msg) {
        // Показываем следующий ад, если текущий не удалось показать.
        int index = getCurrentIndex();
        int nextIndex = index + 1;

        // A failure event is posted for each failed creative, even when another follows; only a
        // failure on the last one reaches the base handling.
        EventBus.getDefault().post(new ActivityShowFailEvent(getAdKey(), msg, getAd()));

        if (nextIndex < ads.size()) {
            showNextAd();
        } else {
            super.onShowFailed(msg);
        }
    }

    @Override
    public void onStarted() {
        int index = getCurrentIndex();
        // VideoStartedEvent is posted only when the first creative starts.
        if (index == 0) {
            EventBus.getDefault().post(new VideoStartedEvent(getAdKey()));
        }
    }

    @Override
    public void onNextClicked() {
        AdCreative ad = getCurrentAd();

        if (ad == null) {
            return;
        }

        int nextIndex = getCurrentIndex() + 1;

        // After the last creative the completion event is posted before closing; in this class
        // that is the only place VideoCompletedEvent is sent.
        if (nextIndex < ads.size()) {
            resetProgress();
            showNextAd();
        } else {
            EventBus.getDefault().post(new VideoCompletedEvent(getAdKey()));
            closeAd();
        }
    }

    @Override
    public void closeAd() {
        // Resources are released before the closed event is posted and the activity finishes.
        releaseResources();
        EventBus.getDefault().post(new AdClosedEvent(getAdKey()));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before posting so the RenderAdEvent that answers the open event can arrive.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new AdCreatedEvent(getAdKey()));
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onSetViewEvent(RenderAdEvent event) {
        // EventBus delivers each RenderAdEvent to every registered subscriber, so events for other
        // ad keys are ignored.
        if (!event.adId.equals(getAdKey())) {
            return;
        }
        
        ads = event.ads;  // Обновляем список рекламных объявлений
        // The content view must be in place before any findViewById call below.
        setContentView(event.contentView);
        setConfig(event.config);
        setupDebugButton();
        showInformer();

        float scale = getResources().getDisplayMetrics().density;
        AdCreative ad = getCurrentAd();

        if (ad != null) {
            // The web view and action button are hidden while the creative loads.
            findViewById(R.id.webview).setVisibility(View.GONE);
            findViewById(R.id.action_button).setVisibility(View.GONE);

            applyLayout(ad, scale);
            showAdvertiser();
            updateCounter();

            // A skip button with zero delay squares the card's corners.
            if (ad.response.hasSkipButton() && ad.response.getSkipDelay() == 0) {
                setCardRadius(0f);
            }

            setupListeners();

            WebView webView = getWebView();

            if (webView != null) {
                webView.setWebViewClient(getWebViewClient());
            }

            // The sound button flips volume between 0 and 1: 1 becomes 0 and 0 becomes 1.
            findViewById(R.id.sound_button).setOnClickListener(v -> setVolume(1f - volume));

            loadContent();
            trackImpression();
        }

        // Runs even when there is no current creative.
        updateActionButtonVisibility();
    }

    @Override
    public void showExitDialog() {
        if (!canShowExitDialog()) {
            return;
        }

        AlertDialog.Builder builder = buildCloseConfirmDialog();
        // The dialog is marked as shown before it is displayed.
        markExitDialogShown();
        builder.show();
    }

    private AlertDialog.Builder buildCloseConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Закрыть видео");
        builder.setMessage("Вы уверены? Вознаграждение \nбудет отменено.");
        // Continuing and cancelling both only resume the countdown; the close choice resumes it
        // and then skips the ad.
        builder.setPositiveButton("Продолжить", (dialog, id) -> {
           dialog.dismiss();
           resumeCountdown();
        });
        builder.setNegativeButton("Закрыть", (dialog, id) -> {
            dialog.dismiss();
            resumeCountdown();
            skipAd();
        });

        builder.setOnCancelListener((e) -> {
            resumeCountdown();
        });
        
        return builder;
    }
}
