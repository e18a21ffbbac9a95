/*
 * Holds immutable banner options built through Builder: whether a close button shows, a position
 * code and a refresh interval in seconds. These default to false, 0 and 0.
 */
package dortanex.tech.core;

public class BannerSettings {

    /**
     * The lower bound that setRefreshIntervalSeconds applies to every nonzero interval.
     */
    static int MIN_REFRESH_INTERVAL_SECONDS = 10;

    private final boolean showCloseButton;
    private final int bannerPosition;
    private final int refreshIntervalSeconds;


    /**
     * Values are copied out of the builder, so later builder calls leave an instance that is
     * already built unchanged.
     */
    private BannerSettings(Builder builder) {
        this.showCloseButton = builder.showCloseButton;
        this.bannerPosition = builder.bannerPosition;
        this.refreshIntervalSeconds = builder.refreshIntervalSeconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getBannerPosition() {
        return bannerPosition;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public static class Builder {

        private boolean showCloseButton = false;
        private int bannerPosition = 0;
        private int refreshIntervalSeconds = 0;

        public BannerSettings build() {
            return new BannerSettings(this);
        }

        public Builder setBannerPosition(int position) {
            this.bannerPosition = position;
            return this;
        }

        public Builder setRefreshIntervalSeconds(int seconds) {
            // Zero passes through as is, and any other value is raised to at least the minimum: 5
            // becomes 10, 30 stays 30 and -3 becomes 10.
            this.refreshIntervalSeconds = seconds == 0 ? 0 : Math.max(seconds, MIN_REFRESH_INTERVAL_SECONDS);
            return this;
        }

        public Builder setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

    }

}
