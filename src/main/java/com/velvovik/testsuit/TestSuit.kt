package com.velvovik.testsuit

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.cleversolutions.ads.MediationManager

/** The test suite: screens that show and change the settings and units of one manager. */
object TestSuit {
    /** The manager the screens show. */
    @JvmStatic
    var manager: MediationManager? = null

    /** Opens the test suite for the manager. */
    @JvmStatic
    fun open(context: Context, manager: MediationManager) {
        this.manager = manager
        val intent = Intent(context, TestSuitActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
