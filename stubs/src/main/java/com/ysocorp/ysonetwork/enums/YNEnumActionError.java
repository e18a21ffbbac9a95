// Stand-in for the YSO Network ad SDK (com.ysocorp.ysonetwork), which can't be had here.
// Load results that the stand-in reports through YNManager.ActionLoad.
package com.ysocorp.ysonetwork.enums;

public enum YNEnumActionError {
    /** The ad loaded. */
    None,
    /** Load called before YsoNetwork.initialize. */
    NotInitialized,
    /** The unit id is unknown to the network (see YsoNetwork's header for the rule). */
    InvalidUnit,
    /** The bid response is empty, so there is nothing to serve. */
    NoFill
}
