/*
 * Plays one on-demand video and drives its on-screen controller; the type extra selects a movie,
 * series episode, recording or catch-up item. onCreate reads the type and wires the controller's
 * seek, play/pause, forward and rewind events to the player. It then starts playback and a
 * once-per-second ticker that copies length and position into the controller. The url and title
 * are lazy and worked out from the intent extras on first use, so type must be set before
 * playStream runs. onDestroy releases the player and disposes every subscription.
 */
package com.dravetro.dravetro.activity

import android.os.Bundle
import android.view.KeyEvent
import com.dravetro.dravetro.R
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Episode
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.Stream
import com.brabetor.core.data.UserInfo
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_vod_player.*
import java.util.concurrent.TimeUnit

class VodPlayerActivity: BaseActivity() {

    private var infoUpdater: Disposable? = null
    private var mediaPlayer: IPlayer? = null
    private var seekDisposable: Disposable? = null
    private var forwardDisposable: Disposable? = null
    private var rewindDisposable: Disposable? = null
    private var playPauseDisposable: Disposable? = null

    private var type: Int = TYPE_MOVIE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_player)

        // This must come before playStream, because url and videoTitle are lazy and would
        // otherwise be fixed once with the default TYPE_MOVIE.
        type = intent.getIntExtra("type", TYPE_MOVIE)

        videoView?.videoController = vodController

        // Debounce passes on only the last seek value after 300 ms without another, so dragging
        // yields one seek; the value is taken as seconds and scaled to milliseconds, so 90 becomes
        // 90000.
        seekDisposable = vodController.seekListener
            .debounce(300, TimeUnit.MILLISECONDS)
            .subscribe({
                mediaPlayer?.seekTo(it * 1000L)
            }, {
                it.printStackTrace()
            })

        // Presses within 300 ms of each other collapse into one toggle, so a quick double press
        // does not pause and resume straight away.
        playPauseDisposable = vodController.playPauseListener
            .debounce(300, TimeUnit.MILLISECONDS)
            .subscribe({
                if (mediaPlayer?.playerState == IPlayer.State.PLAYING) {
                    mediaPlayer?.pause()
                } else {
                    mediaPlayer?.resume()
                }
            }, {
                it.printStackTrace()
            })

        // Each press moves the player SEEK_STEP from where it is, kept within 0 and the length.
        forwardDisposable = vodController.fforwardListener
            .subscribe({
                seekBy(SEEK_STEP)
            }, {
                it.printStackTrace()
            })

        rewindDisposable = vodController.frewindListener
            .subscribe({
                seekBy(-SEEK_STEP)
            }, {
                it.printStackTrace()
            })

        playStream()
        updateInfo()

    }

    private fun seekBy(step: Long) {
        val player = mediaPlayer ?: return
        // Clamps the target to 0..length: at 5000 ms, rewinding by 10000 gives max(0, -5000) = 0;
        // at 95000 of 100000, forwarding gives min(105000, 100000) = 100000.
        player.seekTo(Math.max(0L, Math.min(player.getCurrentPosition() + step, player.getLength())))
    }

    private fun updateInfo() {
        vodController?.setTitle(videoTitle)
        updateController()
    }

    private fun updateController() {
        // Disposing the old ticker first keeps only one running if this is called again.
        infoUpdater?.dispose()
        // timer(1 s).repeat() fires once a second, and the values reach the controller on the main
        // thread; 0 is shown while there is no player.
        infoUpdater = Observable.timer(1, TimeUnit.SECONDS).repeat()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val length = mediaPlayer?.getLength() ?: 0L
                val currentPosition = mediaPlayer?.getCurrentPosition() ?: 0L
                vodController.setDuration(length)
                vodController.setPosition(currentPosition)
            }, {
                it.printStackTrace()
            })
    }

    private val user: UserInfo by lazy {
        Utils.getUserInfo()
    }

    private val server: ServerInfo by lazy {
        Utils.getServerInfo()
    }

    private val url: String? by lazy {
        when (type) {
            TYPE_MOVIE -> {
                // A missing stream extra becomes -1 and is passed to Core.getStream; a null stream
                // leaves the url null.
                val stream =  Core.getStream(intent.getIntExtra("stream", -1))
                stream?.channelUrl(user, server)
            }
            TYPE_SERIES -> {
                val episode =  intent.getSerializableExtra("episode") as Episode?
                episode?.channelUrl(user, server)
            }
            // Recordings and catch-up items carry a ready path in the intent, so no account or
            // server details are used for them.
            TYPE_RECORDING -> {
                intent.getStringExtra("path")
            }
            TYPE_CATCHUP -> {
                intent.getStringExtra("path")
            }
            else -> {
                val stream =  Core.getStream(intent.getIntExtra("stream", -1))
                stream?.channelUrl(user, server)
            }
        }
    }

    private val videoTitle: String? by lazy {
        when (type) {
            TYPE_MOVIE -> {
                val stream =  Core.getStream(intent.getIntExtra("stream", -1))
                stream?.name
            }
            TYPE_SERIES -> {
                val episode =  intent.getSerializableExtra("episode") as Episode?
                episode?.title
            }
            TYPE_RECORDING -> {
                intent.getStringExtra("title")
            }
            TYPE_CATCHUP -> {
                intent.getStringExtra("title")
            }
            else -> {
                val stream =  Core.getStream(intent.getIntExtra("stream", -1))
                stream?.name
            }
        }
    }

    private fun playStream() {
        mediaPlayer?.release()
        // The earlier player, if any, is released before a new one takes its place.
        mediaPlayer = IJKMediaPlayer()
        mediaPlayer?.videoView = videoView
        mediaPlayer?.dataSource = GMedia().apply {
            uri = url
            isLooping = true
            bufferSize = 3000
            dropFrames = true
            retryInterval = 4000
            useMediaCodec = true
            retryOnError = true
            userAgent = "GMediaPlayer"
        }
        mediaPlayer?.play()

        vodController.showLoader()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The video view gets the key first; only keys it does not consume go on to the default
        // handling.
        if (videoView?.onKeyUp(keyCode, event) == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        // Releasing the player and stopping the ticker here means neither keeps running after the
        // screen is gone.
        mediaPlayer?.release()
        infoUpdater?.dispose()

        seekDisposable?.dispose()
        forwardDisposable?.dispose()
        rewindDisposable?.dispose()
        playPauseDisposable?.dispose()

        super.onDestroy()
    }

    companion object {
        val TYPE_MOVIE = 0
        val TYPE_SERIES = 1
        val TYPE_RECORDING = 2
        val TYPE_CATCHUP = 3

        // How far one FORWARD or REWIND press moves the player, in milliseconds.
        val SEEK_STEP = 10000L
    }
}
