/*
 * Holds an immutable event record that request builders turn into a JSON body. Null publisher,
 * placement, cabinet and ad format values become empty strings, and the other fields are stored as
 * given. Its methods supply a current timestamp, a normalised network name and a log string.
 */
package dortanex.tech.analytics.domain.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class EventRequest {
    public final String requestID;
    public final String parentRequestID;
    public final String eventName;
    public final int step;
    public final String message;
    /**
     * Private, so readers get it only through getNetworkName's normalisation.
     */
    private final String networkName;
    public final String bundleID;
    public final String drumRequestID;
    public final String publisherID;
    public final String placementName;
    public final String cabinetName;
    public final String adFormat;

    public EventRequest(
            String requestID,
            String drumRequestID,
            String parentRequestID,
            String eventName,
            int step,
            String message,
            String networkName,
            String bundleID,
            String publisherID,
            String placementName,
            String cabinetName,
            String adFormat
    ) {
        this.requestID = requestID;
        this.drumRequestID = drumRequestID;
        this.parentRequestID = parentRequestID;
        this.eventName = eventName;
        this.step = step;
        this.message = message;
        this.networkName = networkName;
        this.bundleID = bundleID;
        // Normalising to "" keeps cabinetName.toLowerCase in getNetworkName from meeting null.
        this.publisherID = publisherID != null ? publisherID : "";
        this.placementName = placementName != null ? placementName : "";
        this.cabinetName = cabinetName != null ? cabinetName : "";
        this.adFormat = adFormat != null ? adFormat : "";
    }

    /**
     * Builds local time with a colon in the offset: "+0300" from pattern Z becomes "+03:00",
     * giving "2024-05-01T12:00:00+03:00". The digits are Latin whatever the device locale.
     */
    public String getDateTime() {
        TimeZone timezone = TimeZone.getDefault();
        Locale locale = Locale.US;
        // Reads the clock on each call, so the timestamp is the time of formatting, not of
        // construction.
        Calendar calendar = Calendar.getInstance(timezone);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
        simpleDateFormat.setTimeZone(timezone);
        String utcDate = simpleDateFormat.format(calendar.getTime());
        // This relies on Z always ending in four digits; for UTC "+0000" becomes "+00:00".
        utcDate = utcDate.substring(0, utcDate.length() - 2) + ":" + utcDate.substring(utcDate.length() - 2);

        return utcDate;
    }

    public String getNetworkName() {
        // networkName must be non-null. "core" matches in any case, so "Core" yields the
        // lowercased cabinet name, and any other value is simply lowercased.
        if (Objects.equals(networkName.toLowerCase(), "core")) {
            return this.cabinetName.toLowerCase();
        } else {
            return networkName.toLowerCase();
        }
    }

    @Override
    public String toString() {
        return "EventRequest{" +
                "requestID='" + requestID + '\'' +
                ", parentRequestID='" + parentRequestID + '\'' +
                ", eventName='" + eventName + '\'' +
                ", step=" + step +
                ", message='" + message + '\'' +
                ", networkName='" + networkName + '\'' +
                ", bundleID='" + bundleID + '\'' +
                ", publisherID='" + publisherID + '\'' +
                ", placementName='" + placementName + '\'' +
                ", cabinetName='" + cabinetName + '\'' +
                ", adFormat='" + adFormat + '\'' +
                '}';
    }
}
