package dortanex.tech.dsp.unfiled;

/**
 * What a DSP ad is requested with: the publisher, unit, server and the display options.
 */
public class AdConfig {
    public final String publisherId;
    public final String adUnitId;
    /**
     * Base of the DSP endpoint, to which AdRequest adds dsp/ad; the info dialog also shows it.
     */
    public final String publisherUrl;
    /**
     * Sent to the DSP as "cabinet".
     */
    public final String cabinetName;
    public final String platform;
    public final boolean debug;
    /**
     * Only "en" selects the English dialog title.
     */
    public final String locale;

    public AdConfig(String publisherId, String adUnitId, String publisherUrl, String cabinetName,
                    String platform, boolean debug, String locale) {
        this.publisherId = publisherId;
        this.adUnitId = adUnitId;
        this.publisherUrl = publisherUrl;
        this.cabinetName = cabinetName;
        this.platform = platform;
        this.debug = debug;
        this.locale = locale;
    }
}
