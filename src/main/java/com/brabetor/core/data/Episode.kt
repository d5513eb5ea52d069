/*
 * Describes a series episode as the server lists it and builds the address that plays it. It is
 * filled by Gson and not stored in Realm.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable, as it travels to the player in an Intent.
 */
class Episode : Serializable {

    var id: String? = null

    var title: String? = null

    @SerializedName("container_extension")
    var containerExtension: String? = null

    var season: Int = 0

    var info: EpisodeInfo? = null

    /**
     * Joins id and extension, so id 7 with mkv ends the path in "7.mkv". A null field prints as
     * "null".
     */
    fun channelUrl(user: UserInfo, server: ServerInfo) =
        "${server.urlWithPort()}series/${user.username}/${user.password}/$id.$containerExtension"
}

class EpisodeInfo : Serializable {

    @SerializedName("movie_image")
    var movieImage: String? = null
}
