package com.velvovik.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The application and its current activity. */
public interface ContextService {
    /**
     * Never null, unlike getActivityOrNull, which is null when no activity is in the foreground.
     */
    @NonNull
    Application getApplication();

    @NonNull
    Context getContext();

    /** The activity in the foreground, if any. */
    @Nullable
    Activity getActivityOrNull();
}
