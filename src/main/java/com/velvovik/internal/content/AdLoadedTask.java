/*
 * Hands a loaded mediation ad to its AdContent owner, held weakly so nothing happens once the
 * owner is gone. It clears the loading flag, then treats the ad as a back fill or a normal
 * mediation result before calling the owner's onLoaded.
 */
package com.velvovik.internal.content;

import android.util.Log;

import com.velvovik.internal.threads.BaseTask;
import com.velvovik.mediation.DebugUnitKt;
import com.velvovik.mediation.core.MediationAd;

import java.lang.ref.WeakReference;

public final class AdLoadedTask extends BaseTask {

    public final WeakReference<AdContent> ownerRef;
    public final MediationAd loadedAd;

    public AdLoadedTask(WeakReference<AdContent> ownerRef, MediationAd loadedAd) {
        this.ownerRef = ownerRef;
        this.loadedAd = loadedAd;
    }

    @Override
    public final void run() {
        pendingTask = null;

        AdContent owner = ownerRef.get();
        if (owner == null) return;

        MediationAd loadedAd = this.loadedAd;
        owner.isLoading = false;

        if (loadedAd.getCostPerMille() < 0) { // Negative cost marks a back fill ad

            if (DebugUnitKt.isDebugLogEnabled(owner, 3)) {
                DebugUnitKt.debug(owner, loadedAd.getSourceName()
                        + ": Apply back fill ad", 3);
            }

            // A back fill ad resets the owner only when auto reload is on, so a later retry can
            // load a paid ad.
            if (owner.autoReloadEnabled) owner.reset();
        } else {
            // Reset retry count for loaded mediation unit
            owner.reloadCount = 0;
        }

        // Any throwable from onLoaded is logged at level 6 and never escapes run.
        try {
            owner.onLoaded(loadedAd);
        } catch (Throwable e) {
            DebugUnitKt.debug(owner, "On Ad Loaded " + Log.getStackTraceString(e), 6);
        }
    }
}
