package com.brabetor.core.api

import com.google.gson.annotations.SerializedName

/**
 * The get_short_epg answer.
 */
class EpgList {

    @SerializedName("epg_listings")
    var epgListings: List<EpgListing> = emptyList()
}

/**
 * Title and description are base64; timestamps are epoch seconds.
 */
class EpgListing {

    var title: String? = null

    var description: String? = null

    @SerializedName("start_timestamp")
    var startTimestamp: Long = 0

    @SerializedName("stop_timestamp")
    var stopTimestamp: Long = 0
}
