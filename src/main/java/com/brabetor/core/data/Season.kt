/*
 * One season of a series, filled by Gson from JSON.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName

class Season(
    var name: String? = null,
    @SerializedName("season_number")
    var seasonNumber: Int = 0
)
