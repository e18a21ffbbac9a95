/*
 * Runs the banner format of a mediation controller. loadWithAdapter gives the adapter this object
 * as both its analytic tracker and its banner listener. onAdLoaded wraps the adapter's
 * DortanexBannerView in a BannerView and stores it, and showWithAdapter attaches that stored view
 * to the bottom of the activity's content. Each lifecycle override runs the shared controller
 * logic and then sends a payload to the BannerListener set on the controller, when there is one.
 * destroyAdapter and onBannerDestroy both clear the stored view, so a later load starts without a
 * banner.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import dortanex.tech.core.BannerListener;
import dortanex.tech.core.BannerSettings;
import dortanex.tech.core.BannerView;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import dortanex.tech.unfiled.AdException;
import dortanex.tech.unfiled.AdapterParameters;
import dortanex.tech.unfiled.BannerAdapterListener;
import dortanex.tech.unfiled.MediationAdapter;
import dortanex.tech.unfiled.MediationInfo;
import dortanex.tech.unfiled.utils.SdkUtils;

/**
 * Banner waterfall. It keeps the banner settings it passes to the adapters and wraps the loaded
 * banner in a BannerView for getBannerView.
 */
public final class BannerWaterfall extends AbstractMediationController implements BannerAdapterListener {
    /**
     * Built with no options until setBannerSettings replaces it; the static getBannerSettings
     * reads it from a given waterfall.
     */
    private BannerSettings bannerSettings = BannerSettings.builder().build();
    /**
     * Volatile so that a view stored by onAdLoaded is seen by showWithAdapter and destroyAdapter,
     * which copy it into a local before use; null before a banner loads and after destroy.
     */
    private volatile BannerView bannerView;

    public BannerWaterfall(String uuid) {
        super(uuid);
    }

    public static BannerSettings getBannerSettings(BannerWaterfall waterfall) {
        return waterfall.bannerSettings;
    }

    public void setBannerSettings(BannerSettings bannerSettings) {
        this.bannerSettings = bannerSettings;
    }

    public BannerView getBannerView() {
        return bannerView;
    }

    /**
     * Unchecked cast: the listener set on this controller must be a BannerListener, or every
     * forwarding callback throws ClassCastException.
     */
    private BannerListener bannerListener() {
        return (BannerListener) listener;
    }

    @Override
    public void loadWithAdapter(Activity activity, MediationAdapter adapter) {
        adapter.setAnalyticTracker(this);
        adapter.loadBanner(activity, createAdapterParameters(adapter), this);
    }

    /**
     * Adapters have no banner show call, so the loaded banner is put at the bottom of the activity.
     */
    @Override
    public void showWithAdapter(Activity activity, MediationAdapter adapter) {
        // Read once into a local, so the UI-thread lambda works on the same view even if
        // destroyAdapter clears the field before the lambda runs.
        BannerView view = bannerView;
        if (view == null || activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // A view that already has a parent is not added again; addContentView would throw for
            // a view that is already in a layout, so a repeated show does nothing.
            if (view.getParent() == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                activity.addContentView(view, params);
            }
        });
    }

    @Override
    public void destroyAdapter(MediationAdapter adapter) {
        adapter.destroyBanner();
        BannerView view = bannerView;
        // The field is cleared at once, so getBannerView returns null right away. The removal is
        // posted to the view and checks the parent again, because the view may have been detached
        // before the post runs.
        bannerView = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            view.post(() -> {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            });
        }
    }

    @Override
    public AdapterParameters createAdapterParameters(MediationAdapter adapter) {
        // A new parameters object for each load, naming the adapter by its formatted class name.
        return new BannerAdapterParameters(this, SdkUtils.getFormattedClassName(adapter.getClass()));
    }

    @Override
    public void onAdLoaded(MediationInfo mediationInfo, DortanexBannerView dortanexBannerView) {
        // The adapter's view is wrapped so that callers get a BannerView. It is stored before
        // onAdLoaded(mediationInfo) runs, so the shared load handling and any show that follows
        // find it.
        BannerView view = new BannerView(dortanexBannerView.getContext());
        view.addView(dortanexBannerView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bannerView = view;
        onAdLoaded(mediationInfo);
    }

    @Override
    public void markLoaded() {
        Log.i(getLogTag(), buildLogMessage("onBannerLoaded", "onWaterfallLoaded"));
        super.markLoaded();
        if (listener != null) {
            bannerListener().onBannerLoaded(createAdPayload());
        }
    }

    @Override
    public void resetOnError(AdException exception) {
        // Tagged with its cause before it is logged, handed to the shared handler and passed to
        // the listener.
        exception.setCaused("BannerConfig");
        Log.i(getLogTag(), buildLogMessage("onBannerLoadFailed", "onWaterfallLoadFailed").concat(exception.toJSONString()));
        super.resetOnError(exception);
        if (listener != null) {
            bannerListener().onBannerLoadFailed(createAdPayload(), exception);
        }
    }

    @Override
    public void onAdShowFailed(AdException exception) {
        exception.setCaused("BannerConfig");
        super.onAdShowFailed(exception);
        if (listener != null) {
            bannerListener().onBannerShowFailed(createAdPayload(), exception);
        }
    }

    @Override
    public void onAdShown(MediationInfo info) {
        super.onAdShown(info);
        Log.i(getLogTag(), buildLogMessage("onBannerShown", "onAdShown"));
        if (listener != null) {
            bannerListener().onBannerShown(createAdPayload());
        }
    }

    @Override
    public void onAdClosed() {
        Log.i(getLogTag(), buildLogMessage("onBannerClosed", "onAdClosed"));
        super.onAdClosed();
        if (listener != null) {
            bannerListener().onBannerClosed(createAdPayload());
        }
    }

    @Override
    public void onImpression(MediationInfo mediationInfo) {
        if (listener != null) {
            // Impressions change no controller state; they are only forwarded.
            bannerListener().onBannerImpression(createAdPayload());
        }
    }

    /**
     * The banner view left its window and its ad is gone, so the placement can load again.
     */
    @Override
    public void onBannerDestroy() {
        bannerView = null;
        // Only the shared close handling runs here: there is no log line and no onBannerClosed,
        // unlike onAdClosed.
        super.onAdClosed();
    }

    @Override
    public String getAdFormat() {
        return "banner";
    }

    @Override
    public String getLogTag() {
        return "dortanex-waterfall-banner";
    }
}
