/*
 * Lists the mediation ad units of one ad type in a RecyclerView: a bidding header, the bidding
 * units, a waterfall header and the waterfall units, in that order. reloadUnits pulls both lists
 * from the manager when it exposes MediationInternalEvents, registers the adapter for per-unit
 * events and swaps the lists in on the main thread. onEvent then redraws a single row, or reloads
 * everything when the unit is unknown. invoke reloads for a banner whose size has changed.
 */
package com.velvovik.testsuit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView

internal class UnitListAdapter(private val adType: AdType)
    : RecyclerView.Adapter<UnitViewHolder>(), MediationInternalEvents.Handler,
    (AdSize, AdSize) -> Unit {

    private var bannerView: CASBannerView? = null

    private var emptyView: View? = null
    fun setEmptyView(view: View?) {
        emptyView = view
    }

    private var biddingUnits: List<MediationInternalEventUnit> = emptyList()
    private var waterfallUnits: List<MediationInternalEventUnit> = emptyList()

    private val mediationEvents: MediationInternalEvents?
        get() = TestSuit.manager as? MediationInternalEvents

    private fun isListEmpty(): Boolean = biddingUnits.isEmpty() && waterfallUnits.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                if (viewType == 0) R.layout.cas_testsuit_list_item else R.layout.cas_testsuit_list_header,
                parent, false
            )
        return UnitViewHolder(view)
    }

    /**
     * With 2 bidding and 3 waterfall units, positions 0 and 3 are headers, 1 and 2 bind bidding
     * indices 0 and 1, and 4 to 6 bind waterfall indices 0 to 2.
     */
    override fun onBindViewHolder(holder: UnitViewHolder, position: Int) {
        when {
            position == 0 -> holder.setTitle("Bidding AdUnits")
            position == biddingUnits.size + 1 -> holder.setTitle("Waterfall AdUnits")
            position < biddingUnits.size + 1 -> holder.bind(biddingUnits, position - 1)
            else -> holder.bind(waterfallUnits, position - 2 - biddingUnits.size)
        }
    }

    fun getBannerView(): CASBannerView? = bannerView

    fun setBannerView(view: CASBannerView?) {
        bannerView = view
    }

    fun getAdType(): AdType = adType

    override fun invoke(newSize: AdSize, prevSize: AdSize) {
        CASHandler.post {
            // The handler registered for the previous size is removed before reloadUnits registers
            // it again for the banner's current size.
            mediationEvents?.setHandler(null, adType, prevSize)
            reloadUnits()
        }
    }

    fun reloadUnits() {
        var waterfall = waterfallUnits
        var bidding = biddingUnits
        // Without an events source the current lists are kept; a null list from getData counts as
        // empty.
        mediationEvents?.let {
            val size = bannerView?.getSize()
            waterfall = it.getData(adType, false, size) ?: emptyList()
            bidding = it.getData(adType, true, size) ?: emptyList()
            it.setHandler(this, adType, size)
        }
        // Data is read on the calling thread, but the lists the views bind and the views are
        // updated only on the main thread.
        CASHandler.main {
            waterfallUnits = waterfall
            biddingUnits = bidding
            emptyView?.visibility = if (isListEmpty()) View.VISIBLE else View.GONE
            notifyDataSetChanged()
        }
    }

    /**
     * The two extra rows are the headers, so an empty adapter still shows both.
     */
    override fun getItemCount(): Int = biddingUnits.size + waterfallUnits.size + 2

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 || position == biddingUnits.size + 1) 1 else 0
    }

    override fun onEvent(unit: MediationInternalEventUnit, event: Int) {
        // Event 1 updates a bidding unit, event 2 a waterfall unit
        val units = if (event == 1) {
            biddingUnits
        } else if (event == 2) {
            waterfallUnits
        } else {
            return
        }
        val index = units.indexOf(unit)
        if (index < 0) {
            reloadUnits()
        } else {
            // Adding the event number skips the headers before the row: bidding index 0 gives
            // position 1, and waterfall index 0 with 2 bidding units gives 0 + 2 + 2 = 4.
            val unitIndex = index + event + if (event == 2) biddingUnits.size else 0
            CASHandler.main { notifyItemChanged(unitIndex) }
        }
    }
}
