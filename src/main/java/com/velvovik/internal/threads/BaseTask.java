package com.velvovik.internal.threads;

import androidx.annotation.Nullable;

import com.velvovik.sdk.base.CASJob;

/**
 * A task posted to the CAS handler that remembers the job it was posted as; a run clears it.
 */
public abstract class BaseTask implements Runnable {

    /**
     * Null while the task is not waiting to run.
     */
    @Nullable
    public CASJob pendingTask;
}
