package dortanex.tech.dsp.presentation.activities;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.views.ActionButton;
import dortanex.tech.dsp.presentation.views.ViewUtils;
import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.CreativeWebViewClient;

/**
 * Base of the paged player: its action button, which takes the ad a step on once the ad is
 * ready, and the WebViewClient of its pages, which opens links outside the app.
 */
public abstract class FullscreenAdActivity extends AppCompatActivity {

    public String getAdKey() {
        return getIntent().getStringExtra("ID");
    }

    public abstract AdResponse getAd();

    public abstract AdResponse getCurrentAd();

    /**
     * A ready ad gets its action button.
     */
    public void onAdReady() {
        showActionButton();
    }

    public void onAdDisplayed() {
        // The end of the display timer counts as ready.
        onAdReady();
    }

    /**
     * The last step of the ad closes it.
     */
    public void onNextStep() {
        // Finishing alone sends no close event from here.
        finish();
    }

    public void showActionButton() {
        // Posted to the UI thread, because the timers also call this.
        runOnUiThread(() -> {
            ActionButton actionButton = findViewById(R.id.action_button);
            if (actionButton == null) {
                return;
            }
            actionButton.setVisibility(View.VISIBLE);
            setActionEnabled(true);
            // The listener is replaced on each show, so repeated shows keep a single listener.
            actionButton.setOnClickListener(view -> onNextStep());
        });
    }

    public void setActionEnabled(boolean enabled) {
        View actionButton = findViewById(R.id.action_button);
        if (actionButton != null) {
            actionButton.setEnabled(enabled);
        }
    }

    public void setAdProgress(int percent) {
        ActionButton actionButton = findViewById(R.id.action_button);
        if (actionButton != null) {
            actionButton.setProgress(percent);
        }
    }

    public CreativeWebViewClient getCreativeWebViewClient() {
        return new CreativeWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns the result of openUrl, which decides whether the WebView keeps the link.
                return ViewUtils.Helper.openUrl(FullscreenAdActivity.this, url);
            }
        };
    }
}
