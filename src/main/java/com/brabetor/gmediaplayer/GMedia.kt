/*
 * Holds the mutable playback settings for one media item, which an IPlayer takes in through its
 * dataSource property.
 */
package com.brabetor.gmediaplayer

class GMedia {
    var uri: String? = null
    var isLooping: Boolean = false
    var useMediaCodec: Boolean = false
    var bufferSize: Long = 0
    var overlayFormat: Int = -1 // Default format
    var userAgent: String = "GMediaPlayer-v1"
    var dropFrames: Boolean = true
    /**
     * Holds one of the companion codes: PLAYER_INTERNAL (0) or PLAYER_IJK (1).
     */
    var playerImpl: Int = PLAYER_IJK
    var retryOnError: Boolean = true
    var retryInterval: Long = 5_000 // 5 Seconds

    companion object {
        val PLAYER_INTERNAL = 0
        val PLAYER_IJK = 1
    }
}
