package com.brabetor.epg

import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream

/**
 * Clicks in EPGViewer. Positions are the channel's index in the viewer's data and the programme's
 * index in that channel's programs (-1 when the channel has none).
 */
interface EPGClickListener {
    fun onChannelClicked(channelPosition: Int, epgChannel: Stream?)
    fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?)
    fun onEventLongClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?)
    fun onResetButtonClicked()
}
