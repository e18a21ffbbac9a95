/*
 * Drives one ad placement through a waterfall of mediation adapters held by the AdapterWaterfall
 * singleton, moving its own LoadState from NOT_LOADED through LOADING and LOADED to SHOWING.
 * loadAd resets the controller, sets up event reporting and starts at waterfall index 0.
 * loadFromAdapter initializes the active adapter if needed and hands it to the subclass's
 * loadWithAdapter. Adapter callbacks come back through the MediationAdapterListener methods: a
 * load failure moves to the next adapter or resets at the end, a load success goes through
 * analytics, and a close or an early show failure resets. The onTrack methods turn analytics
 * callbacks into named events sent through EventsService.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import dortanex.tech.analytics.EventsService;
import dortanex.tech.analytics.ISAnalyticService;
import dortanex.tech.core.AdListener;
import dortanex.tech.core.AdPayload;
import dortanex.tech.unfiled.AdException;
import dortanex.tech.unfiled.AdapterInitializationParameters;
import dortanex.tech.unfiled.AdapterParameters;
import dortanex.tech.unfiled.AnalyticPayload;
import dortanex.tech.unfiled.AnalyticTracker;
import dortanex.tech.unfiled.MediationAdapter;
import dortanex.tech.unfiled.MediationAdapterListener;
import dortanex.tech.unfiled.MediationInfo;
import dortanex.tech.unfiled.utils.SdkUtils;

public abstract class AbstractMediationController
        implements AnalyticTracker, MediationAdapterListener {
    /**
     * Given the placement name in the constructor and cleared by resetState between loads; it
     * receives request ids, views and clicks.
     */
    private final ISAnalyticService analyticService = new ISAnalyticService();
    /**
     * Starts without a Context, and initEventsService replaces it on each loadAd, so events sent
     * before the first load go through this context-free instance.
     */
    private EventsService eventsService = new EventsService();
    private final String placementName;
    /**
     * requestParams come from the caller through setRequestParams; serverParams come from a failed
     * dortanex load and are emptied on every reset; extraData is only stored here and read through
     * extraDataOf.
     */
    private HashMap<String, Object> requestParams = new HashMap<>(),
            serverParams = new HashMap<>(),
            extraData = new HashMap<>();
    /**
     * shown turns true in onAdShown and false on reset, and onAdShowFailed reads it to tell a
     * failure before display from one after it.
     */
    private boolean userConsent = false,
            debugMode = false,
            shown = false;
    /**
     * Position in the shared adapter list that getActiveAdapter reads; it only grows through
     * advanceWaterfall and returns to 0 on reset.
     */
    private int waterfallIndex = 0;
    private LoadState state = LoadState.NOT_LOADED;
    protected AdListener listener;
    /**
     * Held weakly so the controller does not keep the activity alive; it is used to restart
     * loading on the next adapter after a failure.
     */
    protected WeakReference<Activity> activityRef;

    public AbstractMediationController(String placementName) {
        this.placementName = placementName;
        this.analyticService.setPlacementName(placementName);
    }

    // Static access to private state for helper classes of this package
    public static boolean debugModeOf(AbstractMediationController controller) {
        return controller.debugMode;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show in the
     * controller.
     */
    public static HashMap extraDataOf(AbstractMediationController controller) {
        return controller.extraData;
    }

    public static boolean userConsentOf(AbstractMediationController controller) {
        return controller.userConsent;
    }

    private void resetState() {
        // Back to the first adapter, with server parameters dropped so getRequestID falls back to
        // requestParams until a new failure response arrives.
        this.setWaterfallIndex(0);
        this.setState(LoadState.NOT_LOADED);
        this.setServerParams(new HashMap<>());
        this.analyticService.reset();
        this.shown = false;
    }

    public AdPayload createAdPayload() {
        return new AdPayload(this.placementName);
    }

    private void initEventsService(Context context) {
        this.eventsService = new EventsService(context);
        // Both values are cast to String from requestParams, so setRequestParams should be called
        // before loadAd; a missing key gives null and a non-String value throws
        // ClassCastException.
        this.eventsService.setPublisherID((String) this.requestParams.get("publisherID"));
        this.eventsService.setPlacementName(this.placementName);
        this.eventsService.setCabinetName((String) this.requestParams.get("CABINET"));
        this.eventsService.setAdFormat(this.getAdFormat());
    }

    /**
     * The exception is not read; any error that reaches here just returns the controller to its
     * reset state.
     */
    public void resetOnError(AdException exception) {
        this.resetState();
    }

    private void setState(LoadState state) {
        this.state = state;
    }

    public boolean isLoading() {
        return this.state == LoadState.LOADING;
    }

    public boolean isLoaded() {
        switch (this.state) {
            case LOADED:
                return true;
            default:
                return false;
        }
    }

    /**
     * LOADED counts as loadable because loadAd on a loaded controller keeps the ad and returns at
     * once; LOADING and SHOWING refuse a new load.
     */
    public boolean canLoad() {
        switch (this.state) {
            case NOT_LOADED:
            case LOADED:
                return true;
            case LOADING:
            case SHOWING:
            default:
                return false;
        }
    }

    public LoadState getState() {
        return this.state;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setExtraData(HashMap<String, Object> params) {
        this.extraData = params;
    }

    public void setUserConsent(boolean userConsent) {
        this.userConsent = userConsent;
    }

    public void markLoaded() {
        this.setState(LoadState.LOADED);
    }

    private void handleMediationInfo(MediationInfo mediationInfo) {
        this.analyticService.setMediationInfo(mediationInfo);
        // A network name containing this marker waits for the analytic request registration, which
        // gets the controller through MediationRegisterCallback; any other network is marked
        // loaded at once. A null network name throws NullPointerException here.
        if (mediationInfo.getNetworkName().contains("IronSource")) {
            this.analyticService.registerRequest(new MediationRegisterCallback(this));
        } else {
            this.markLoaded();
        }
    }

    /**
     * True when steps is the last index of the waterfall list or past it, for example 2 for a list
     * of 3. An empty list gives -1, so every index is last and onAdLoadFailed resets.
     */
    private boolean isLastWaterfallStep(int steps) {
        return AdapterWaterfall.getInstance().getAdapters().size() - 1 <= steps;
    }

    private void setWaterfallIndex(int waterfallIndex) {
        this.waterfallIndex = waterfallIndex;
    }

    private void advanceWaterfall() {
        this.setWaterfallIndex(this.waterfallIndex + 1);
    }

    private void setServerParams(HashMap<String, Object> params) {
        this.serverParams = params;
    }

    public HashMap<String, Object> getMergedParams() {
        HashMap<String, Object> merged = new HashMap<>();
        // requestParams are copied last, so they win on a shared key: serverParams requestID "s1"
        // and requestParams requestID "r1" give "r1".
        merged.putAll(this.serverParams);
        merged.putAll(this.requestParams);
        return merged;
    }

    public String getRequestID() {
        return (String) this.getMergedParams().get("requestID");
    }

    public String getDrumRequestID() {
        return (String) this.getMergedParams().get("drumRequestID");
    }

    public void setActivityRef(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public MediationAdapter getActiveAdapter() {
        return AdapterWaterfall.getInstance().getAdapter(this.waterfallIndex);
    }

    public String buildLogMessage(String text, String adId) {
        MediationAdapter activeAdapter = this.getActiveAdapter();
        if (activeAdapter == null) {
            // For text "Loaded", adId "x1" and an adapter with short name "A" this gives "Loaded.
            // Root: x1. Adapter: A", and a null text gives "Root: x1. Adapter: A". A null adId
            // makes concat throw NullPointerException.
            return (text == null ? "Root: " : text.concat(". Root: ")).concat(adId).concat(". Adapter: null");
        }
        return (text == null ? "Root: " : text.concat(". Root: ")).concat(adId).concat(". Adapter: ").concat(activeAdapter.getShortName());
    }

    /**
     * The adapter is recognised by comparing its formatted class name with the dortanex adapter's
     * class name.
     */
    private boolean isDortanexAdapter() {
        MediationAdapter activeAdapter = this.getActiveAdapter();
        if (activeAdapter == null) {
            return false;
        }
        return Objects.equals(SdkUtils.getFormattedClassName(activeAdapter.getClass()), "dortanex.tech.adapters.dortanex.DortanexAdapter");
    }

    @Override
    public void onAdClosed() {
        this.resetState();
    }

    @Override
    public void onAdLoadFailed(AdException exception) {
        // Only the dortanex adapter's failure carries server parameters; they replace serverParams
        // so getRequestID reads the request id from the latest response.
        if (this.isDortanexAdapter()) {
            this.setServerParams(exception.getExternalInfo());
            this.analyticService.setRequestID(this.getRequestID());
        }

        // With three adapters, a failure at index 0 or 1 moves to the next index and loads again,
        // while one at index 2 resets the controller to index 0.
        if (!this.isLastWaterfallStep(this.waterfallIndex)) {
            this.advanceWaterfall();
            this.loadWithActivityRef();
        } else {
            this.resetOnError(exception);
        }
    }

    @Override
    public void onAdLoaded(MediationInfo mediationInfo) {
        this.handleMediationInfo(mediationInfo);
    }

    @Override
    public void onAdShowFailed(AdException exception) {
        // A show failure after onAdShown is ignored, so the state of an ad already on screen is
        // kept; one before it (showAd has set SHOWING already) resets the controller.
        if (this.shown) {
            return;
        }
        this.resetState();
    }

    @Override
    public void onAdShown(MediationInfo mediationInfo) {
        this.setState(LoadState.SHOWING);
        this.shown = true;
        this.analyticService.trackView();
    }

    @Override
    public void onClicked(MediationInfo mediationInfo) {
        this.analyticService.trackClick();
    }

    /**
     * The dortanex adapter reports its own request ids in the payload; for other adapters the ids
     * come from the merged parameters. No event is sent when there is no active adapter.
     */
    public void trackEvent(String event, AnalyticPayload payload, String error) {
        MediationAdapter activeAdapter = this.getActiveAdapter();
        if (activeAdapter == null) {
            return;
        }
        String networkName = activeAdapter.getShortName();
        AnalyticPayload analyticPayload = new AnalyticPayload(
                this.isDortanexAdapter()
                        ? payload.requestID
                        : this.getRequestID(),
                this.isDortanexAdapter()
                        ? payload.drumRequestID
                        : this.getDrumRequestID());
        this.eventsService.makeEvent(event, analyticPayload, error, networkName);
    }

    @Override
    public void onTrackAdClicked(AnalyticPayload payload) {
        this.trackEvent("ad_clicked", payload, "");
    }

    @Override
    public void onTrackAdLoadFailed(AnalyticPayload payload, AdException exception) {
        // The exception is sent as its JSON string in the error field; the other track callbacks
        // send an empty string.
        this.trackEvent("ad_load_failed", payload, exception.toJSONString());
    }

    @Override
    public void onTrackAdLoaded(AnalyticPayload payload) {
        this.trackEvent("ad_loaded", payload, "");
    }

    @Override
    public void onTrackAdShowFailed(AnalyticPayload payload, AdException exception) {
        this.trackEvent("ad_show_failed", payload, exception.toJSONString());
    }

    @Override
    public void onTrackAdShown(AnalyticPayload payload) {
        this.trackEvent("ad_shown", payload, "");
    }

    @Override
    public void onTrackLoadStart(AnalyticPayload payload) {
        this.trackEvent("ad_start_load", payload, "");
    }

    private void loadWithActivityRef() {
        // Without a stored activity the current step fails as well, which repeats through
        // onAdLoadFailed until the last adapter resets the controller.
        if (this.activityRef == null) {
            String message = "Can not load ad from active adapter. activity == null";
            Log.e(this.getLogTag(), message);
            this.onAdLoadFailed(new AdException(1, message));
            return;
        }
        // get returns null once the activity has been collected, and that null is passed on to the
        // adapter load unchanged.
        Activity activity = this.activityRef.get();
        this.loadFromAdapter(activity);
    }

    public void loadAd(Activity activity) {
        // A loaded controller keeps its ad: markLoaded sets the same state again and no reset or
        // request happens.
        if (this.state == LoadState.LOADED) {
            this.markLoaded();
            return;
        }
        // The reset comes first because it empties serverParams and clears analytics before the
        // new events service and state are set.
        this.resetState();
        this.initEventsService(activity);
        this.setActivityRef(activity);
        this.setState(LoadState.LOADING);
        this.loadFromAdapter(activity);
    }

    private void loadFromAdapter(Activity activity) {
        MediationAdapter adapter = this.getActiveAdapter();
        if (adapter == null) {
            String message = "Can not load ad from active adapter. adapter == null. waterfallIndex ==" + this.waterfallIndex + ". waterfallSize ==" + AdapterWaterfall.getInstance().getAdapters().size();
            // Reported as a load failure, so onAdLoadFailed tries the next index, or resets when
            // this is the last one.
            this.onAdLoadFailed(new AdException(1, message));
            return;
        }
        // An adapter that is already initialized goes straight to loadWithAdapter; otherwise it is
        // initialized first, and the AdapterListener carries on once that is done.
        if (adapter.isInitialized()) {
            this.loadWithAdapter(activity, adapter);
            return;
        }
        AdapterInitializationParameters initializationParameters = this.createInitParameters(this.getActiveAdapter());
        AdapterWaterfall.getInstance().initializeAdapter(
                activity,
                initializationParameters,
                this.waterfallIndex,
                new AdapterListener(this, activity, adapter));
    }

    /**
     * Subclasses perform the format-specific load and show with the given adapter; showAd calls
     * showWithAdapter only after setting SHOWING.
     */
    public abstract void loadWithAdapter(Activity activity, MediationAdapter adapter);

    public abstract void showWithAdapter(Activity activity, MediationAdapter adapter);

    public abstract void destroyAdapter(MediationAdapter adapter);

    public abstract String getAdFormat();

    public abstract AdapterParameters createAdapterParameters(MediationAdapter adapter);

    public abstract String getLogTag();

    /**
     * Subclasses can override this; the default wraps this controller and the adapter in
     * InitializationParameters.
     */
    public AdapterInitializationParameters createInitParameters(MediationAdapter adapter) {
        return new InitializationParameters(this, adapter);
    }

    public void destroyAd() {
        MediationAdapter mediationAdapter = this.getActiveAdapter();
        if (mediationAdapter == null) {
            String message = "Can not destroy ad from active adapter. adapter == null. waterfallIndex ==" + this.waterfallIndex + ". waterfallSize ==" + AdapterWaterfall.getInstance().getAdapters().size();
            Log.e(this.getLogTag(), message);
        } else {
            this.destroyAdapter(mediationAdapter);
        }
        // The reset runs even when no adapter was found, so destroyAd always leaves the controller
        // NOT_LOADED at index 0.
        this.resetState();
    }

    public void showAd(Activity activity) {
        MediationAdapter adapter = this.getActiveAdapter();
        if (adapter == null) {
            // The reset comes before onAdShowFailed, so the state is already NOT_LOADED and the
            // shown check there never drops this failure.
            this.resetState();
            String message = "Can not show ad from active adapter. adapter == null. waterfallIndex ==" + this.waterfallIndex + ". waterfallSize ==" + AdapterWaterfall.getInstance().getAdapters().size();
            this.onAdShowFailed(new AdException(1, message));
            return;
        }
        // A controller that is not LOADED does nothing here and reports no failure, so a show
        // during LOADING or SHOWING is dropped without a callback.
        if (this.isLoaded()) {
            // SHOWING is set before the adapter shows, so canLoad refuses new loads from this
            // point, and onAdShown later sets the same state again.
            this.setState(LoadState.SHOWING);
            this.showWithAdapter(activity, adapter);
        }
    }

    public boolean hasUserConsent() {
        return this.userConsent;
    }

    public void setRequestParams(HashMap<String, Object> requestParams) {
        // The map is stored as given, not copied, so later changes by the caller show in
        // getMergedParams and initEventsService.
        this.requestParams = requestParams;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }
}
