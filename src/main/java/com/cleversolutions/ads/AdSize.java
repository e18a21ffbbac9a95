package com.cleversolutions.ads;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

/**
 * Size of a banner ad in dp. Besides the standard sizes a size may be adaptive (the height follows
 * the width) or inline (the height may grow up to a maximum).
 */
public final class AdSize {

    /**
     * Standard sizes use mode 0; equals counts mode, so an adaptive 320x50 is not BANNER.
     */
    public static final AdSize BANNER = new AdSize(320, 50, 0);
    public static final AdSize LEADERBOARD = new AdSize(728, 90, 0);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, 0);

    private static final int MODE_ADAPTIVE = 1;
    private static final int MODE_INLINE = 2;

    private final int width;
    private final int height;
    private final int mode;

    private AdSize(int width, int height, int mode) {
        this.width = width;
        this.height = height;
        this.mode = mode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAdaptive() {
        return mode == MODE_ADAPTIVE;
    }

    public boolean isInline() {
        return mode == MODE_INLINE;
    }

    /**
     * The standard size that fits this one: heights over 249 give the medium rectangle, heights
     * over 89 with a leaderboard width give the leaderboard, heights over 49 give the banner.
     * A smaller size has no standard size and is returned as it is.
     */
    @NonNull
    public AdSize findClosestSize() {
        // Each check also needs that size's width: 320x300 gives MEDIUM_RECTANGLE, 700x100 gives
        // BANNER, 200x60 stays itself.
        if (height > 249 && width >= MEDIUM_RECTANGLE.width) return MEDIUM_RECTANGLE;
        if (height > 89 && width >= LEADERBOARD.width) return LEADERBOARD;
        if (height > 49 && width >= BANNER.width) return BANNER;
        return this;
    }

    /** The size in pixels, rounded to the nearest pixel. */
    @NonNull
    public Point toPixels(@NonNull Context context) {
        return new Point(widthPixels(context), heightPixels(context));
    }

    public int widthPixels(@NonNull Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive sizes: 50 dp at
        // density 2.625 is 131.25, giving 131.
        return (int) (width * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public int heightPixels(@NonNull Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The standard size that suits the screen: the leaderboard when the screen is wide enough for
     * it, otherwise the banner.
     */
    @NonNull
    public static AdSize getSmartBanner(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in dp, truncated; 728 dp or more gives the leaderboard.
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        return screenWidth >= LEADERBOARD.width ? LEADERBOARD : BANNER;
    }

    /** An adaptive banner as wide as the screen. */
    @NonNull
    public static AdSize getAdaptiveBannerInScreen(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return getAdaptiveBanner(context, (int) (metrics.widthPixels / metrics.density));
    }

    /**
     * An adaptive banner of the given width in dp. The height follows the width (a 6.4 aspect
     * ratio) between the banner and the leaderboard heights, and never takes more than 15% of the
     * screen height.
     */
    @NonNull
    public static AdSize getAdaptiveBanner(@NonNull Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = (int) (metrics.heightPixels / metrics.density);
        // A width of 360 gives round(56.25) = 56 dp, inside the 50 to 90 range.
        int height = Math.round(width / 6.4f);
        height = Math.max(BANNER.height, Math.min(LEADERBOARD.height, height));
        // Integer percent: a 500 dp screen caps at 75. A height of 0 skips the cap, and the 50 dp
        // floor wins over a lower cap.
        if (screenHeight > 0) height = Math.max(BANNER.height, Math.min(height, screenHeight * 15 / 100));
        return new AdSize(width, height, MODE_ADAPTIVE);
    }

    /** An inline banner of the given width whose height may grow up to maxHeight dp. */
    @NonNull
    public static AdSize getInlineBanner(int width, int maxHeight) {
        // The height stored is the maximum; it is not checked against the width.
        return new AdSize(width, maxHeight, MODE_INLINE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdSize)) return false;
        AdSize other = (AdSize) o;
        return width == other.width && height == other.height && mode == other.mode;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal sizes hash alike.
        return (width * 31 + height) * 31 + mode;
    }

    @NonNull
    @Override
    public String toString() {
        String prefix = mode == MODE_ADAPTIVE ? "Adaptive " : mode == MODE_INLINE ? "Inline " : "";
        return prefix + width + "x" + height;
    }
}
