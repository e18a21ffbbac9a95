/*
 * Turns ad metadata and a payload into analytics event records, builds an HTTP request for each
 * through JsonRequestFactory and EventRequestBuilder, and hands that request to a new
 * EventUploader to enqueue. The preferences storage and the bundle id are static, so all instances
 * share them. The context constructor sets them once, and when it first creates storage it also
 * replays stored events through EventKeysReader and EventReplayer. Each instance keeps its own
 * parent request ID, fallback request ID and step counter. Events are dropped while the bundle id
 * is unset, so instances from the no-argument constructor emit nothing until some context-built
 * instance has run.
 */
package dortanex.tech.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

import data.EventStore;
import data.JsonRequestFactory;

import okhttp3.Request;

import dortanex.tech.analytics.domain.models.EventRequest;
import dortanex.tech.analytics.domain.usecases.EventRequestBuilder;
import dortanex.tech.analytics.domain.usecases.EventUploader;
import dortanex.tech.analytics.domain.usecases.EventReplayer;
import dortanex.tech.analytics.domain.usecases.EventKeysReader;
import dortanex.tech.unfiled.AnalyticPayload;

public class EventsService {
    private static final String TAG = "dortanex-event-service";

    // shared preferences
    private static SharedPreferences storage;

    // metadata
    private static String bundleID;
    public String publisherID;
    public String cabinetName;
    public String placementName;
    public String adFormat;

    // state
    private final String parentRequestID;
    private final String randomRequestID;
    /**
     * Starts at 0 and is incremented before each event, so the events of one instance are numbered
     * 1, 2, 3 and so on.
     */
    private int step;

    /**
     * Leaves the shared storage and bundle id untouched, so it relies on a context-built instance
     * having set them.
     */
    public EventsService() {
        this.parentRequestID = this.generateRandomRequestID();
        this.randomRequestID = this.generateRandomRequestID();
    }

    public EventsService(Context context) {
        // setup storage
        if (storage == null) {
            // create new storage
            setStorage(context.getSharedPreferences("DortanexEventStorage", Context.MODE_PRIVATE));

            // send existed events
            this.sendExistedEvents();
        }

        // setup bundle id of parent app
        if (bundleID == null) {
            setBundleID(context.getPackageName());
        }

        this.parentRequestID = this.generateRandomRequestID();
        this.randomRequestID = this.generateRandomRequestID();
    }

    /**
     * Reads the keys of stored events and builds one replayer per key, sharing one request factory
     * across them. It needs storage to be set already.
     */
    private void sendExistedEvents() {
        JsonRequestFactory jsonRequestFactory = new JsonRequestFactory();
        EventStore eventStore = new EventStore();
        EventKeysReader reader = new EventKeysReader(eventStore);
        for (String key: reader.read(storage).keySet()){
            EventReplayer replayer = new EventReplayer(storage, key, eventStore);

            replayer.replay(jsonRequestFactory);
        }
    }

    /**
     * Turns 12 secure random bytes into 24 lowercase hex characters, two per byte; for example,
     * byte -1 formats as "ff".
     */
    private String generateRandomRequestID() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            result.append(String.format("%02x", bytes[i]));
        }
        return result.toString();
    }

    private static void setBundleID(String bundleID) {
        EventsService.bundleID = bundleID;
    }

    private void setStep(int step) {
        this.step = step;
    }

    private static void setStorage(SharedPreferences storage) {
        EventsService.storage = storage;
    }

    public void setPublisherID(String publisherID)
    {
        this.publisherID = publisherID;
    }

    public void setCabinetName(String cabinetName)
    {
        this.cabinetName = cabinetName;
    }

    public void setPlacementName(String placementName)
    {
        this.placementName = placementName;
    }

    public void setAdFormat(String adFormat)
    {
        this.adFormat = adFormat;
    }

    public void makeEvent(String eventName, AnalyticPayload payload, String message, String networkName) {
        // Events are silently discarded until a context constructor has recorded the bundle id.
        if (bundleID == null) return;
        this.setStep(step + 1);
        EventRequest eventParams = new EventRequest(
                payload.requestID.isEmpty() ? this.randomRequestID : payload.requestID,
                payload.drumRequestID,
                this.parentRequestID,
                eventName,
                step, message,
                networkName,
                bundleID,
                this.publisherID,
                this.placementName,
                this.cabinetName,
                this.adFormat
        );

        Log.i(TAG, "Prepared event: " + eventParams);

        JsonRequestFactory jsonRequestFactory = new JsonRequestFactory();
        EventStore eventStore = new EventStore();
        EventRequestBuilder eventRequestBuilder = new EventRequestBuilder(jsonRequestFactory);
        Request request = eventRequestBuilder.toRequest(eventParams);

        // A null request means the builder produced no body, so the event is neither sent nor
        // stored.
        if (request == null) return;

        EventUploader uploader = new EventUploader(storage, eventStore);
        uploader.enqueue(request);
    }
}
