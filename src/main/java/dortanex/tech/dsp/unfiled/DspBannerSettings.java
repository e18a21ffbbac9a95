/*
 * Immutable banner options that can only be built through Builder. build copies the builder's
 * current values, so changing the builder afterwards leaves built instances as they are, and one
 * builder can build several.
 */
package dortanex.tech.dsp.unfiled;

/**
 * Banner options of the DSP view: the close button and the refresh interval in seconds.
 */
public class DspBannerSettings {
    private final boolean showCloseButton;
    private final int refreshIntervalSeconds;

    private DspBannerSettings(Builder builder) {
        this.showCloseButton = builder.showCloseButton;
        this.refreshIntervalSeconds = builder.refreshIntervalSeconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public static class Builder {
        /**
         * These are the values when a setter is never called: no close button and an interval of
         * 0.
         */
        private boolean showCloseButton = false;
        private int refreshIntervalSeconds = 0;

        public Builder setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        /**
         * There is no range check, so zero or negative values are stored as given.
         */
        public Builder setRefreshIntervalSeconds(int refreshIntervalSeconds) {
            this.refreshIntervalSeconds = refreshIntervalSeconds;
            return this;
        }

        public DspBannerSettings build() {
            return new DspBannerSettings(this);
        }
    }
}
