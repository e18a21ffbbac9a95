/*
 * Carries a request id and the in-process loader inside a Bundle, so a load can be matched to its
 * AdBridge. Only the id survives parceling, so an unparceled copy has a null loader and lookups
 * fall back to the id.
 */
package com.velvovik.adapters.google.core

import android.os.Parcel
import android.os.Parcelable

internal class RequestExtras(
    private val requestId: Int,
    private var loader: AdBridge?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(requestId)
    }

    fun getRequestId() = requestId

    fun getLoader() = loader

    class RequestExtrasCreator : Parcelable.Creator<RequestExtras> {
        override fun createFromParcel(`in`: Parcel?): RequestExtras {
            return RequestExtras(`in`!!.readInt(), null)
        }

        override fun newArray(size: Int): Array<RequestExtras?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = RequestExtrasCreator()
    }
}
