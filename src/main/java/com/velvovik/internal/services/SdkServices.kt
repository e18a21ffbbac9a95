package com.velvovik.internal.services

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import okhttp3.Request

/** Test settings of the app: the test devices it declared in CAS.settings. */
internal class TestSettings {
    /**
     * Only the first id in the set's iteration order is used. Null when the app declared none.
     */
    val testDeviceId: String?
        get() = CAS.settings.testDeviceIDs.firstOrNull()
}

/** The screen lock of the device. */
internal class ScreenState(context: Context) {
    /**
     * Null when the service is missing. The screen then always counts as unlocked.
     */
    private val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager

    val isLocked: Boolean
        get() = keyguard?.isKeyguardLocked == true
}

/**
 * Loaded ads waiting for their impression. An ad still here after its expiry was never released
 * by its owner, so it is destroyed on the next release.
 */
internal class ImpressionStore {

    @JvmField
    val lock = Any()

    @JvmField
    val entries = ArrayList<ImpressionEntry>()

    fun release(ad: MediationAd) {
        val now = System.currentTimeMillis()
        val expired = ArrayList<MediationAd>()
        synchronized(lock) {
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Matched by identity, not equals. The released ad is removed but not destroyed
                // here.
                if (entry.ad === ad) {
                    iterator.remove()
                } else if (entry.expiresAt < now) {
                    iterator.remove()
                    expired.add(entry.ad)
                }
            }
        }
        // Destroyed outside the lock, so a slow destroy does not block the store. One failing
        // destroy does not stop the rest.
        for (old in expired) {
            debug(SdkSettings, "${old.sourceName}: destroy ad kept past its expiry", Log.DEBUG)
            try {
                old.destroy()
            } catch (e: Throwable) {
                debug(SdkSettings, "Destroy expired ad failed: $e", Log.WARN)
            }
        }
    }

    /** An ad that is dropped without an impression. */
    fun onInvalidAd(ad: MediationAd) {
        debug(SdkSettings, "${ad.sourceName}: ad dropped without impression", Log.DEBUG)
        release(ad)
    }
}

/** With a strict policy a unit that fails with a configuration error waits ten minutes. */
internal class PenaltyPolicy {
    @Volatile
    @JvmField
    var strict = false

    fun isStrict(): Boolean = strict
}

/** Loads the images of native ads into their views; a view's new load or cancel drops the old one. */
internal class ImageLoader {

    fun load(view: ImageView, uri: Uri) {
        // The tag marks the latest request for this view. A cancel or a newer load replaces it.
        view.tag = uri
        CASHandler.postIO {
            val bitmap = try {
                // Remote images go through the shared HTTP client. Any other scheme goes through
                // the content resolver.
                if (uri.scheme == "http" || uri.scheme == "https") {
                    SdkSettings.httpClient.newCall(Request.Builder().url(uri.toString()).build())
                        .execute().use { response -> response.body?.bytes() }
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } else {
                    view.context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
            } catch (e: Throwable) {
                debug(SdkSettings, "Load image $uri failed: $e", Log.WARN)
                null
            }
            // The view is touched only on the main thread, and only if its tag still holds this
            // uri.
            if (bitmap != null) CASHandler.main {
                if (view.tag == uri) view.setImageBitmap(bitmap)
            }
        }
    }

    fun cancel(view: ImageView) {
        view.tag = null
    }
}

/** Opens the privacy page of the ads (the "privacy_url" of the configuration). */
internal class AdChoicesHandler {

    fun openAdChoices(casId: String) {
        val url = MainAdFactory.findAdapter(casId)?.services?.config
            ?.getParameter("privacy_url")?.toString()
        // A missing adapter, configuration or parameter all end here with a warning.
        if (url.isNullOrEmpty()) {
            debug(SdkSettings, "No privacy page for '$casId'", Log.WARN)
            return
        }
        // Without an activity, the application context starts the page, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        val context = SdkSettings.contextService.activityOrNull ?: SdkSettings.contextService.context
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            debug(SdkSettings, "Open privacy page failed: $e", Log.WARN)
        }
    }
}
