// Stand-in for the YSO Network ad SDK (com.ysocorp.ysonetwork), which can't be had here.
// The callbacks that YsoNetwork's load and show calls answer through.
package com.ysocorp.ysonetwork;

import android.view.View;

import com.ysocorp.ysonetwork.enums.YNEnumActionError;

public final class YNManager {
    private YNManager() {
    }

    public interface ActionLoad {
        void onLoad(YNEnumActionError error);
    }

    public interface ActionDisplay {
        void onDisplay(View view);

        void onClick();

        void onClose(boolean displayed, boolean rewarded);
    }
}
