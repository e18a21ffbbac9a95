/*
 * Retries an ad request for its weakly held AdContent owner, doing nothing if the owner is gone,
 * SdkSettings postpones it, or auto reload is off.
 */
package com.velvovik.internal.content;

import com.velvovik.internal.services.SdkSettings;
import com.velvovik.internal.threads.BaseTask;
import com.velvovik.mediation.DebugUnitKt;

import java.lang.ref.WeakReference;

public final class RequestRetryTask extends BaseTask {

    public final WeakReference<AdContent> ownerRef;

    public RequestRetryTask(WeakReference<AdContent> ownerRef) {
        this.ownerRef = ownerRef;
    }

    @Override
    public final void run() {
        pendingTask = null;

        AdContent owner = ownerRef.get();
        if (owner == null) return;

        if (SdkSettings.shouldPostpone(this)) return;

        if (owner.autoReloadEnabled) {
            DebugUnitKt.debug(owner, "Automatic request retry #" + owner.reloadCount, 3);

            // The mode is stored on the owner and then passed to load, so both carry 1.
            owner.loadMode = 1;
            owner.load(null, owner.loadMode);
        }
    }
}
