package com.velvovik.internal.bidding.source

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.bidding.OpenRtbRequest
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.mediation.SourceConfig

/**
 * A server bidder reached with the plain OpenRTB request: the network's "endpoint" parameter is
 * the URL. Without one the bid fails with a configuration error (code 10). The network's signals
 * go to the bidder as the user's buyeruid.
 */
internal class ServerBidRequest(
    data: MediationUnitInfo,
    request: ContentAdRequest,
    config: SourceConfig
) : OpenRtbRequest(data, request, config.getStrParameter("endpoint").orEmpty(), 5) {

    override fun writeUser(user: JsonWriter) {
        super.writeUser(user)
        // An empty signal is left out, so the user object gets no empty buyeruid field.
        if (signalData.isNotEmpty()) {
            user.name("buyeruid").value(signalData)
        }
    }
}
