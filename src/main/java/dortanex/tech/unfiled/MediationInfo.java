/*
 * Immutable record of the network that filled an ad. Revenue is a boxed Double, so it can be null
 * when no revenue is known. The other fields are stored and returned exactly as given, null
 * included. Nothing checks that the currency and precision match the revenue.
 */
package dortanex.tech.unfiled;

/**
 * Which network filled an ad, with its revenue data when the network reports it.
 */
public class MediationInfo {
    private final Double revenue;
    private final String revenuePrecision;
    private final String currency;
    private final String adUnitId;
    private final String networkName;

    public MediationInfo(Double revenue, String revenuePrecision, String currency, String adUnitId, String networkName) {
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.currency = currency;
        this.adUnitId = adUnitId;
        this.networkName = networkName;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }
}
