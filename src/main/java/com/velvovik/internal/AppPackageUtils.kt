/*
 * Looks up the ActivityInfo of an activity's own component through its PackageManager, passing the
 * caller's flags unchanged.
 */
package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo

internal object AppPackageUtils {

    @JvmStatic
    fun getActivityInfo(activity: Activity, flags: Int): ActivityInfo {
        return activity.packageManager.getActivityInfo(activity.componentName, flags)
    }
}
