/*
 * A stored live channel or movie, keyed by streamId. It holds the server's fields, a favourite
 * flag kept across syncs and the channel's guide, and channelUrl builds its play address from the
 * saved login and server.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Stream : RealmObject() {

    @PrimaryKey
    @SerializedName("stream_id")
    open var streamId: Int = 0

    /**
     * Drives the DEFAULT sort order and is the number shown in EPGViewer's channel column.
     */
    open var num: Int = 0

    open var name: String? = null

    /**
     * "live" or "movie".
     */
    @SerializedName("stream_type")
    open var streamType: String? = null

    @SerializedName("stream_icon")
    open var streamIcon: String? = null

    /**
     * XmltvHandler matches the guide's channel attribute against this; a stream with null here
     * gets no programmes.
     */
    @SerializedName("epg_channel_id")
    open var epgChannelId: String? = null

    @SerializedName("category_id")
    open var categoryId: Int = 0

    @SerializedName("tv_archive")
    open var tvArchive: Int = 0

    @SerializedName("container_extension")
    open var containerExtension: String? = null

    /**
     * syncData copies this from the stored row onto the fresh server copy.
     */
    open var isFavorite: Boolean = false

    /**
     * The channel's guide, sorted by start.
     */
    open var programs: RealmList<Epg> = RealmList()

    /**
     * A movie plays its file by its container extension; a live channel in the given format.
     */
    fun channelUrl(user: UserInfo, server: ServerInfo, format: String = "ts") = if (streamType == "movie")
        "${server.urlWithPort()}movie/${user.username}/${user.password}/$streamId.$containerExtension"
    else
        "${server.urlWithPort()}live/${user.username}/${user.password}/$streamId.$format"
}
