// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
package com.ogury.core;

public final class OguryLog {
    static volatile Level level = Level.ERROR;

    private OguryLog() {
    }

    public enum Level { DEBUG, ERROR }

    /**
     * Only stored; this stub writes no logs, unlike the real SDK.
     */
    public static void enable(Level level) {
        OguryLog.level = level;
    }
}
