/*
 * A full-screen live TV player. The stream id from the intent selects the channel; the live
 * controller shows its name, icon and short EPG, and its next and previous buttons step through
 * the channels of the same category. Each channel change replaces the IJK player with a new one
 * that loops, drops frames, uses MediaCodec and retries on error. The player exists only between
 * onResume and onPause, while the EPG and category subscriptions are disposed in onDestroy.
 */
package com.dravetro.dravetro.activity

import android.os.Bundle
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Prefs
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Stream
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_live_player.*

class LivePlayerActivity : BaseActivity() {

    private var mediaPlayer: IPlayer? = null
    private var epgDisposable: Disposable? = null
    private var streamsDisposable: Disposable? = null

    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }
    private val prefs by lazy { Prefs(this) }

    private var stream: Stream? = null
    /**
     * The channels of the stream's category, which next/previous step through.
     */
    private var streams: List<Stream> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_player)

        // With the extra missing, -1 is looked up; if no stream results, playStream does nothing
        // and the title stays empty.
        stream = Core.getStream(intent.getIntExtra("stream", -1))
        videoView.videoController = liveController
        liveController.nextClick = { moveBy(1) }
        liveController.prevClick = { moveBy(-1) }

        streamsDisposable = Core.getStreamsInCategory(stream?.categoryId ?: -1)
                .subscribe({ streams = it }, { it.printStackTrace() })
        updateInfo()
    }

    /**
     * Steps to the next (1) or previous (-1) channel of the category, wrapping at both ends.
     */
    private fun moveBy(step: Int) {
        if (streams.isEmpty()) return
        // For example, index 0 with step -1 over 5 channels gives (0 - 1 + 5) % 5 = 4, the last
        // channel. If the current stream is not in the list, the index is -1, so step 1 lands on
        // the first channel.
        val index = streams.indexOfFirst { it.streamId == stream?.streamId }
        stream = streams[(index + step + streams.size) % streams.size]
        playStream()
        updateInfo()
    }

    private fun updateInfo() {
        liveController.setTitle(stream?.name ?: "")
        liveController.setImage(stream?.streamIcon)
        liveController.show(true)
        // The previous guide request is disposed so that a slow reply for the old channel cannot
        // overwrite the new one's programmes.
        epgDisposable?.dispose()
        epgDisposable = Core.getShortEpg(stream?.streamId ?: -1).subscribe({ epgListings ->
            liveController.setCurrentProgram(epgListings.getOrNull(0))
            liveController.setNextProgram(epgListings.getOrNull(1))
        }, { it.printStackTrace() })
    }

    private fun playStream() {
        if (stream == null) return
        // The old player is released before a new one takes the same videoView.
        mediaPlayer?.release()
        mediaPlayer = IJKMediaPlayer()
        mediaPlayer?.videoView = videoView
        mediaPlayer?.dataSource = GMedia().apply {
            uri = stream?.channelUrl(user, server, prefs.getStreamFormat())
            isLooping = true
            bufferSize = 3000L
            dropFrames = true
            retryInterval = 4000L
            useMediaCodec = true
            retryOnError = true
            userAgent = "GMediaPlayer"
        }
        mediaPlayer?.play()
    }

    /**
     * The player is released while paused and rebuilt in onResume, which also starts it after
     * onCreate.
     */
    override fun onPause() {
        mediaPlayer?.release()
        super.onPause()
    }

    override fun onResume() {
        playStream()
        super.onResume()
    }

    override fun onDestroy() {
        epgDisposable?.dispose()
        streamsDisposable?.dispose()
        mediaPlayer?.release()
        super.onDestroy()
    }
}
