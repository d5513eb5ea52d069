/*
 * Gson model of a series-info response, holding seasons and episode lists in maps keyed by the
 * JSON object keys.
 */
package com.brabetor.core.api

import com.google.gson.annotations.SerializedName
import com.brabetor.core.data.Episode
import com.brabetor.core.data.Season

class SeriesInfo{

    @SerializedName("seasons")
    var seasons = HashMap<String, Season>()

    @SerializedName("episodes")
    var episodes = HashMap<String, List<Episode>>()
}
