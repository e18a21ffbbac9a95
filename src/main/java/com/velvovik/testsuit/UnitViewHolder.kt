package com.velvovik.testsuit

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.mediation.MediationUnit

internal class UnitViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val titleView: TextView = view.findViewById(R.id.content)
    private val descriptionView: TextView = view.findViewById(R.id.description)
    private var unit: MediationUnit? = null

    init {
        view.setOnClickListener(this)
    }

    /**
     * Blue for a null status or 1, purple for 2, orange for 6, 7 or 8, then green if an ad is
     * cached, otherwise red.
     */
    private fun getStatusColor(): Int {
        val unit = this.unit
        val status = unit?.getStatusCode()
        return when {
            status == null || status == 1 ->
                Color.rgb(179, 229, 255)
            status == 2 ->
                Color.rgb(229, 179, 255)
            status == 6 || status == 8 || status == 7 ->
                Color.rgb(255, 224, 178)
            // This branch is reached only with a non-null status, which requires a non-null unit.
            unit!!.isAdCached() ->
                Color.rgb(165, 214, 167)
            else ->
                Color.rgb(239, 154, 154)
        }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    /**
     * The position is the index within its own section, so numbering restarts at 1 under each
     * header.
     */
    fun bind(data: List<MediationUnit>, position: Int) {
        val unit = data[position]
        this.unit = unit
        itemView.setBackgroundColor(getStatusColor())
        val title = StringBuilder()
        title.append(position + 1).append(". ")
            .append(unit.getNetworkInfo().identifier)

        if (unit.getStatus().isNotEmpty()) {
            title.append(" ").append(unit.getStatus())
        }
        title.append(" - ")
        when (unit.getPriceAccuracy()) {
            0 -> title.append("Floor:$")
            1 -> title.append("Bid:$")
        }
        title.append(String.format("%.4f", unit.getCpm()))
        titleView.text = title.toString()

        val description = StringBuilder()
        // The network is named only when it differs from the one in the network info.
        if (unit.getNetworkInfo().net != unit.getNetwork()) {
            description.append(unit.getNetwork()).append(" - ")
        }
        description.append('v').append(unit.getVersionInfo())
        if (unit.getNetworkInfo().lvl != 0) {
            description.append(" lvl").append(unit.getNetworkInfo().lvl)
        }
        // Newlines are stripped so the error stays on the description line.
        description.append(' ').append(unit.getError().replace("\n", ""))
        descriptionView.text = description.toString()
    }

    /**
     * Header holders are never bound, because view types keep them apart. Their unit stays null,
     * so a click on a header does nothing.
     */
    override fun onClick(v: View?) {
        unit?.toggleIgnoreMode()
    }

    override fun toString(): String {
        return super.toString() + " '" + titleView.text + "'"
    }
}
