/*
 * Keeps the application and a weak reference to the current activity. The first attach that finds
 * an Application stores it and registers this tracker for lifecycle callbacks, and from then on
 * each resume and destroy keeps the activity reference current. getApplication and getContext
 * throw until attach has found an application, so attach must run first.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velvovik.internal.WeakRefHolder
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

/**
 * The application and the activity in the foreground, followed through the activity lifecycle.
 */
internal class ActivityTracker : ContextService, Application.ActivityLifecycleCallbacks {

    @Volatile
    @JvmField
    var applicationOrNull: Application? = null

    @JvmField
    val activityHolder = WeakRefHolder<Activity>(null)

    /** Takes the application of the context, and the context itself when it is an activity. */
    fun attach(context: Context) {
        // An activity that is already finishing is not kept, so a closing screen never becomes the
        // current one.
        if (context is Activity && !context.isFinishing) {
            activityHolder.ref = WeakReference(context)
        }
        // The null check means the callbacks are registered once, not on every later attach.
        if (applicationOrNull == null) {
            // If neither the application context nor the context itself is an Application, nothing
            // is stored and a later attach tries again.
            val app = context.applicationContext as? Application ?: context as? Application ?: return
            applicationOrNull = app
            app.registerActivityLifecycleCallbacks(this)
        }
    }

    override fun getApplication(): Application =
        applicationOrNull ?: throw IllegalStateException("CAS is not initialized: no application context")

    override fun getContext(): Context = getApplication()

    override fun getActivityOrNull(): Activity? {
        // The reference is weak, so a collected activity gives null here.
        val activity = activityHolder.ref?.get() ?: return null
        // An activity that is finishing or destroyed also gives null, even while it is still held.
        return if (activity.isFinishing || activity.isDestroyed) null else activity
    }

    override fun onActivityResumed(activity: Activity) {
        // Each resume replaces the reference, so the most recently resumed activity is the one
        // kept.
        activityHolder.ref = WeakReference(activity)
        // A consent flow that lost its Activity (status 12 kept back) runs again with this one.
        val consent = SdkSettings.consentManager.currentPlatform
        if (consent != null && consent.uiContext == null) CASHandler.main(consent)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check clears the reference only when the destroyed activity is the one
        // held, so a newer resumed activity survives an older one's destroy.
        if (activityHolder.ref?.get() === activity) activityHolder.ref = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
