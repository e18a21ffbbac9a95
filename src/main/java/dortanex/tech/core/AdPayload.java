package dortanex.tech.core;

/**
 * Identifies the placement a listener callback is about.
 */
public class AdPayload {
    /**
     * Final and set once, so a payload handed to a listener never changes placement.
     */
    public final String placementName;

    public AdPayload(String placementName) {
        this.placementName = placementName;
    }
}
