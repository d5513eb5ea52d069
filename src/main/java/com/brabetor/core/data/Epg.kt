package com.brabetor.core.data

import com.brabetor.core.common.calculateEpgProgress
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.concurrent.TimeUnit

/**
 * One programme of a channel's guide. Times are epoch milliseconds.
 */
open class Epg : RealmObject() {

    @PrimaryKey
    open var id: String = ""

    /**
     * The guide's channel id (Stream.epgChannelId).
     */
    open var channelId: String? = null

    open var title: String? = null

    open var description: String? = null

    open var startTimestamp: Long = 0

    open var stopTimestamp: Long = 0

    /**
     * Set when the programme is marked to record, to the file it records into.
     */
    open var recordingPath: String? = null

    open var channel: Stream? = null

    val isCurrent: Boolean
        get() = now() in startTimestamp until stopTimestamp

    val progress: Int
        get() = calculateEpgProgress(startTimestamp, stopTimestamp)

    /**
     * The programme's length in minutes and its start in the device's time zone.
     */
    fun catchupUrl(server: ServerInfo, user: UserInfo) =
        "${server.urlWithPort()}timeshift/${user.username}/${user.password}/" +
                "${TimeUnit.MILLISECONDS.toMinutes(stopTimestamp - startTimestamp)}/" +
                "${startTimestamp.formatToPattern("yyyy-MM-dd:HH-mm")}/${channel?.streamId}.ts"
}
