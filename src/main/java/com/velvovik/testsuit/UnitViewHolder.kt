/*
 * Draws one row of the unit list, with a background colored by status. A row holds either a header
 * title or a unit's number, identifier, status, price, source, version and last error. Tapping a
 * unit row toggles the unit's ignore mode and redraws the row.
 */
package com.velvovik.testsuit

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.mediation.api.MediationInternalEventUnit

internal class UnitViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    /**
     * Header rows use this holder too, so both list layouts must contain these IDs or construction
     * throws.
     */
    private val titleView: TextView = view.findViewById<TextView>(R.id.content)!!
    private val descriptionView: TextView = view.findViewById<TextView>(R.id.description)!!
    /**
     * Stays null for header rows, which only get setTitle, so taps on them do nothing.
     */
    private var unit: MediationInternalEventUnit? = null

    init {
        view.setOnClickListener(this)
    }

    /**
     * Blue for a null status or 1 (not loaded yet), purple for 10 or 11 (loading, in use), orange
     * for 16 (ignored), then green if an ad is cached, otherwise red.
     */
    private fun getStatusColor(): Int {
        val unit = this.unit
        val status = unit?.getStatus()
        return when {
            status == null || status == 1 ->
                Color.rgb(179, 229, 255)
            status == 10 || status == 11 ->
                Color.rgb(229, 179, 255)
            status == 16 ->
                Color.rgb(255, 224, 178)
            // Reached only with a non-null status, which requires a bound unit.
            unit!!.isAdCached() ->
                Color.rgb(165, 214, 167)
            else ->
                Color.rgb(239, 154, 154)
        }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun bind(data: List<MediationInternalEventUnit>, position: Int) {
        val unit = data[position]
        this.unit = unit
        itemView.setBackgroundColor(getStatusColor())
        val title = StringBuilder()
        // Numbering is one-based, giving for example "1. <identifier> Loading - Bid:$0.1234".
        title.append(position + 1).append(". ")
            .append(unit.getNetworkInfo().identifier)

        val status = when (unit.getStatus()) { 10 -> "Loading"; 11 -> "In use"; 16 -> "Ignored"; else -> "" }
        if (status.isNotEmpty()) {
            title.append(" ").append(status)
        }
        title.append(" - ")
        when (unit.getRevenuePrecision()) {
            0 -> title.append("Floor:$")
            1 -> title.append("Bid:$")
        }
        // Uses the default locale, so the decimal separator follows the device.
        title.append(String.format("%.4f", unit.getCostPerMille()))
        titleView.text = title.toString()

        val description = StringBuilder()
        // The source is shown only when it differs from the network name.
        if (unit.getNetworkInfo().net != unit.getSourceName()) {
            description.append(unit.getSourceName()).append(" - ")
        }
        description.append('v').append(unit.getVersionInfo())
        if (unit.getNetworkInfo().lvl != 0) {
            description.append(" lvl").append(unit.getNetworkInfo().lvl)
        }
        // Line breaks are removed so the error stays on the description line; with no error, a
        // trailing space remains.
        description.append(' ').append((unit.getError()?.message ?: "").replace("\n", ""))
        descriptionView.text = description.toString()
    }

    override fun onClick(v: View?) {
        // Returns early when no unit is bound.
        unit?.toggleIgnoreMode() ?: return
        // The unit reports no event for it, so the row is redrawn here.
        bindingAdapter?.notifyItemChanged(bindingAdapterPosition)
    }

    /**
     * Adds the row title so logged holders can be told apart.
     */
    override fun toString(): String {
        return super.toString() + " '" + titleView.text + "'"
    }
}
