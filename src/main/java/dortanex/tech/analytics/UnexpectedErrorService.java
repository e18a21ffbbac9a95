/*
 * Keeps one process-wide reporter that holds an EventsService and turns throwables into
 * "unexpected_error" events. The initialize methods replace that service, which resets its step
 * counter and IDs. Only the context variant sets up shared storage and the bundle id. If an error
 * arrives before any initialize call, a context-free EventsService is created, and its events are
 * dropped unless the bundle id was set elsewhere.
 */
package dortanex.tech.analytics;

import android.content.Context;

import java.util.Arrays;

import dortanex.tech.unfiled.AnalyticPayload;

/**
 * Process-wide reporter for uncaught errors.
 */
public class UnexpectedErrorService {
    private EventsService eventsService;

    private static UnexpectedErrorService singleInstance;

    /**
     * Only instance creation is synchronized; the other methods are not.
     */
    public static synchronized UnexpectedErrorService getInstance() {
        if (singleInstance == null) {
            singleInstance = new UnexpectedErrorService();
        }

        return singleInstance;
    }

    public void createUnexpectedEvent(Throwable e) {
        String eventName = "unexpected_error";
        // The empty request ID makes EventsService substitute its own random ID.
        AnalyticPayload payload = new AnalyticPayload("", "");
        String message = "Exception{"
                + ", message='" + e.getMessage() + '\''
                + ", localizedMessage='" + e.getLocalizedMessage() + '\''
                + ", stackTrace=" + Arrays.toString(e.getStackTrace())
                + ", caused='" + e.getCause() + '\'' +
                '}';
        StackTraceElement[] trace = e.getStackTrace();
        // The string form of the topmost stack frame fills the network name field; "undefined" is
        // used when the trace is empty.
        String networkName = trace.length > 0 ? String.valueOf(trace[0]) : "undefined";

        if (this.eventsService == null) {
            this.eventsService = new EventsService();
        }
        this.eventsService.makeEvent(eventName, payload, message, networkName);
    }

    /**
     * Publisher and cabinet are set after construction, so a replay triggered by the constructor
     * runs before they exist.
     */
    public void initialize(Context context, String publisherID, String cabinetName) {
        this.eventsService = new EventsService(context);
        this.eventsService.setPublisherID(publisherID);
        this.eventsService.setCabinetName(cabinetName);
    }

    public void initialize(String publisherID, String cabinetName) {
        this.eventsService = new EventsService();
        this.eventsService.setPublisherID(publisherID);
        this.eventsService.setCabinetName(cabinetName);
    }
}
