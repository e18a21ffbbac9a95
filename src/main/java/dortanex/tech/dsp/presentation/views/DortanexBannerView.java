/*
 * Hosts an ad creative's WebView inside a card, adds a localized title and an optional close
 * button, and reports the banner's lifecycle on the default EventBus. The creative, config and
 * settings are set from outside. onAttachedToWindow then configures the card, starts a refresh
 * timer and posts ViewCreatedEvent. setNextCreative swaps in a new creative, posts ViewTrackEvent
 * and restarts the timer. onDetachedFromWindow stops the timer, posts ViewDetachedEvent and
 * unregisters. Every event uses uuid as its key, so setUuid belongs before attach.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.unfiled.AdConfig;
import dortanex.tech.dsp.unfiled.CreativeWebViewClient;
import dortanex.tech.dsp.unfiled.DspBannerSettings;
import dortanex.tech.dsp.unfiled.PeriodicTimer;

public class DortanexBannerView extends RelativeLayout
{
    /**
     * Key sent in every posted event; stays null until setUuid is called.
     */
    String uuid;

    private AdConfig adConfig;
    private AdCreative activeCreative;
    /**
     * Defaults from an empty builder, so configure and the timer can read settings even if
     * setBannerSettings is never called.
     */
    private DspBannerSettings bannerSettings = DspBannerSettings.builder().build();
    /**
     * Non-null only while a refresh timer runs; setNextCreative restarts a timer only when this is
     * set.
     */
    private PeriodicTimer drumSwitchingTimer;

    public DortanexBannerView(Context context)
    {
        super(context);
        init(context);
    }

    public DortanexBannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DortanexBannerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setAdConfig(AdConfig adConfig)
    {
        this.adConfig = adConfig;
    }

    private void configure()
    {
        // Without a creative that has markup the card keeps whatever it showed and no buttons are
        // wired.
        if (activeCreative == null || activeCreative.response.getMarkup() == null)
            return;
        CardView cardView = findViewById(R.id.container);
        CircleActionButton actionButton = findViewById(R.id.action_button);
        Button infoButton = findViewById(R.id.info_button);
        ProgressBar progress = actionButton.findViewById(R.id.action_progress_bar);

        setAdvertTitle();

        // inject dsp creative to view
        installWebView(activeCreative.getWebView());
        cardView.removeAllViews();
        cardView.addView(activeCreative.getWebView());

        activeCreative.markViewable();

        if (bannerSettings.isShowCloseButton()) {
            actionButton.setVisibility(VISIBLE);
            // Small close button: 8 dp plus 2 dp padding makes a 10 dp outer view, drawn with a 1
            // dp ring.
            actionButton.setSize(8, 2);
            progress.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circular_progress_bar_1dp));
            actionButton.setOnClickListener((v) -> closeView());
        } else {
            actionButton.setVisibility(INVISIBLE);
        }

        infoButton.setOnClickListener((v) -> AdInfoDialog.show(getContext(), adConfig));
    }

    private void init(Context context)
    {
        // Passing true as attachToRoot adds the layout's children straight into this view.
        LayoutInflater.from(context).inflate(R.layout.banner_layout, this, true);
        this.setVisibility(VISIBLE);

        // Guarded so a view already registered is not registered a second time.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void installWebView(WebView webView)
    {
        // fill the container
        RelativeLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        webView.setWebViewClient(createWebViewClient());
    }

    private void setAdvertTitle()
    {
        if (adConfig == null)
            return;

        String locale = adConfig.locale;
        TextView textView = findViewById(R.id.advert_title);
        // Only the exact string "en" selects advert_en; any other locale, including null, gets
        // advert_ru.
        if (Objects.equals(locale, "en"))
            textView.setText(R.string.advert_en);
        else
            textView.setText(R.string.advert_ru);
    }

    private void startDrumSwitchingTimer()
    {
        // Seconds to milliseconds, so 30 gives 30000; zero or a negative value leaves no timer.
        int refreshInterval = this.bannerSettings.getRefreshIntervalSeconds() * 1000;
        if (refreshInterval <= 0)
            return;

        drumSwitchingTimer = new DrumSwitchingTimer(DortanexBannerView.this, refreshInterval, 1);
        drumSwitchingTimer.start();
    }

    public void closeView()
    {
        // publish close event
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper delivers the event on the main thread after the current call
        // has returned.
        mainHandler.post(() ->
        {
            EventBus.getDefault().post(new CloseViewEvent(uuid));
        });
    }

    public void setInitialCreative(AdCreative adCreative)
    {
        this.activeCreative = adCreative;
    }

    public void setNextCreative(AdCreative adCreative)
    {
        CardView cardView = findViewById(R.id.container);

        // clean old web view
        cardView.removeView(this.activeCreative.getWebView());

        this.activeCreative = adCreative;

        installWebView(adCreative.getWebView());
        cardView.removeAllViews();
        cardView.addView(activeCreative.getWebView());

        // update viewable status
        activeCreative.markViewable();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() ->
        {
            EventBus.getDefault().post(new ViewTrackEvent(uuid, activeCreative.response));
        });

        // reset drum timer if present
        if (drumSwitchingTimer != null)
        {
            drumSwitchingTimer.cancel();
            drumSwitchingTimer = null;
            startDrumSwitchingTimer();
        }
    }

    public void setBannerSettings(DspBannerSettings bannerSettings)
    {
        this.bannerSettings = bannerSettings;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Without a creative, attaching neither configures the card nor posts an event.
        if (activeCreative == null)
            return;

        // only track views that are actually shown
        if (!isAttachedToWindow() || getVisibility() != View.VISIBLE)
            return;

        configure();
        startDrumSwitchingTimer();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() ->
        {
            EventBus.getDefault().post(new ViewCreatedEvent(uuid, activeCreative.response));
        });
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Deferred to the main looper, so the timer is cancelled and the view unregistered after
        // detach returns; inside the lambda, this refers to the banner view.
        mainHandler.post(() ->
        {
            if (drumSwitchingTimer != null)
            {
                drumSwitchingTimer.cancel();
                drumSwitchingTimer = null;
            }

            EventBus.getDefault().post(new ViewDetachedEvent(uuid));

            EventBus.getDefault().unregister(this);
        });
    }

    @Subscribe
    public void onSetViewEvent(SetViewEvent event) {}

    @Override
    public void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // stop the creative's page when the view is gone
        if (activeCreative != null && visibility == GONE)
            activeCreative.getWebView().loadUrl("about:blank");
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Posts the click event first in every case, then returns whatever openUrl reports;
     * activeCreative must be set.
     */
    public boolean handleWebViewUrl(WebView view, String url)
    {
        EventBus.getDefault().post(new ViewClickEvent(uuid, activeCreative.response));

        return ViewUtils.Helper.openUrl(getContext(), url);
    }

    public CreativeWebViewClient createWebViewClient()
    {
        return new BannerWebViewClient(this);
    }
}
