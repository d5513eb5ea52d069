/*
 * Plays a media source through ijkplayer behind the IPlayer interface. play() builds a new
 * ijkplayer from the GMedia options in dataSource, registers its callbacks and prepares it
 * asynchronously, while pause, resume, stop, seekTo and release act on whichever player exists.
 * Two states are tracked: playerState is what the player is doing, and targetState is what callers
 * last asked for. setState writes both and reports them. The player's callbacks map their events
 * onto these states, and a main-looper handler holds the pending error retry, which play, stop and
 * release each cancel first.
 */
package com.brabetor.gmediaplayer.ijk

import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.IVideoView
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * IPlayer over ijkplayer. Every state change goes to onStateChangedListener and to the video view's
 * controller; on error it retries after GMedia.retryInterval when GMedia.retryOnError is set. After
 * release() (to RELEASED) every call does nothing.
 */
class IJKMediaPlayer : IPlayer {
    override var videoView: IVideoView? = null
    /**
     * Callers can read it, but it changes only through setState.
     */
    override var playerState = IPlayer.State.IDLE
        private set
    override var onStateChangedListener: IPlayer.OnStateChangedListener? = null
    override var onErrorListener: IPlayer.OnErrorListener? = null
    override var onVideoSizeChangedListener: IPlayer.OnVideoSizeChangedListener? = null
    override var onBufferingUpdateListener: IPlayer.OnBufferingUpdateListener? = null
    override var onInfoListener: IPlayer.OnInfoListener? = null
    override var dataSource: GMedia? = null

    private var player: IjkMediaPlayer? = null
    /**
     * The prepared listener starts playback only when this is PLAYING. So a pause() during
     * preparation keeps the stream paused once it is ready: the state stays BUFFERING, the target
     * becomes PAUSED, and settle then reports PAUSED.
     */
    private var targetState = IPlayer.State.IDLE
    /**
     * Holds the last percentage from the buffering-update callback and is reset to 0 for each new
     * player; getLoadedLength scales the duration by it.
     */
    private var bufferPercent = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A retry runs play(), which builds a whole new player from the data source rather than
     * resuming the failed one.
     */
    private val retry = Runnable { play() }

    /**
     * The target defaults to the current one, so callbacks that only report progress keep what the
     * caller asked for; the state listener gets only the state, while the controller gets both.
     */
    private fun setState(state: IPlayer.State, target: IPlayer.State = targetState) {
        playerState = state
        targetState = target
        onStateChangedListener?.onChange(state)
        videoView?.videoController?.onStateChanged(state, target)
    }

    private fun info(what: Int, extra: Int = 0) = onInfoListener?.onInfo(what, extra)

    // After a seek, a buffering stop or preparation the player settles where the caller wants it.
    private fun settle() = setState(if (player?.isPlaying == true) IPlayer.State.PLAYING else IPlayer.State.PAUSED)

    override fun play() {
        // Nothing happens without a data source, and after release play is refused, so a late call
        // does not bring the player back.
        val media = dataSource ?: return
        if (playerState == IPlayer.State.RELEASED) return
        // Cancels any queued retry so it does not rebuild the player again after this call.
        handler.removeCallbacks(retry)
        // The previous player is released before the field is replaced, so only one player at a
        // time holds the surface.
        player?.release()
        bufferPercent = 0
        player = IjkMediaPlayer().apply {
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", if (media.useMediaCodec) 1L else 0L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", if (media.dropFrames) 1L else 0L)
            // With a bufferSize of 0 or below, the option is left unset.
            if (media.bufferSize > 0) setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", media.bufferSize)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", media.userAgent)
            setLooping(media.isLooping)
            setSurface(videoView?.surface)
            setOnPreparedListener {
                // At this point the target decides: PLAYING starts and reports it; anything else
                // leaves the player prepared but idle, and settle reports PAUSED.
                if (targetState == IPlayer.State.PLAYING) {
                    start()
                    info(IPlayer.INFO_PLAYING_STARTED)
                }
                settle()
            }
            // Returning true marks the error handled. The target is left unchanged and the state
            // becomes STOPPED, so a later resume() rebuilds the player through play().
            setOnErrorListener { _, what, extra ->
                setState(IPlayer.State.STOPPED)
                onErrorListener?.onError(what, extra)
                if (media.retryOnError) handler.postDelayed(retry, media.retryInterval)
                true
            }
            setOnInfoListener { _, what, extra ->
                when (what) {
                    // The target is kept, so the settle on BUFFERING_END returns to whichever of
                    // playing or paused applies.
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        setState(IPlayer.State.BUFFERING)
                        info(IPlayer.INFO_BUFFERING_STARTED, extra)
                    }
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        settle()
                        info(IPlayer.INFO_BUFFERING_COMPLETED, extra)
                    }
                }
                // Every info code, including those not handled above, is reported as handled.
                true
            }
            setOnBufferingUpdateListener { _, percent ->
                bufferPercent = percent
                onBufferingUpdateListener?.onUpdate(percent)
            }
            setOnVideoSizeChangedListener { _, width, height, _, _ -> onVideoSizeChangedListener?.onChange(width, height) }
            setOnSeekCompleteListener {
                settle()
                info(IPlayer.INFO_SEEK_COMPLETE)
            }
            setOnCompletionListener {
                setState(IPlayer.State.COMPLETED)
                info(IPlayer.INFO_PLAYBACK_COMPLETE)
            }
            setDataSource(media.uri)
            // Preparation runs in the background: play() returns at once and the prepared or error
            // listener takes over.
            prepareAsync()
        }
        // The surface may come (or change) after play(): hand it on.
        videoView?.onSurfaceChangedListener = object : IVideoView.OnSurfaceChangedListener {
            override fun onSurfaceChanged(surface: Surface?) {
                player?.setSurface(surface)
            }
        }
        // Until preparation ends, the player reports BUFFERING with PLAYING as the target.
        setState(IPlayer.State.BUFFERING, IPlayer.State.PLAYING)
    }

    override fun pause() {
        val p = player ?: return
        p.pause()
        // While buffering, the shown state stays BUFFERING and only the target becomes PAUSED;
        // settle applies it once buffering ends.
        setState(if (playerState == IPlayer.State.BUFFERING) playerState else IPlayer.State.PAUSED, IPlayer.State.PAUSED)
    }

    override fun resume() {
        val p = player ?: return
        // After stop() or an error, resume rebuilds the player through play() instead of calling
        // start() on the old one.
        if (playerState == IPlayer.State.STOPPED) return play()
        p.start()
        setState(if (playerState == IPlayer.State.BUFFERING) playerState else IPlayer.State.PLAYING, IPlayer.State.PLAYING)
    }

    override fun stop() {
        val p = player ?: return
        handler.removeCallbacks(retry)
        p.stop()
        setState(IPlayer.State.STOPPED, IPlayer.State.STOPPED)
        info(IPlayer.INFO_STOPPED)
    }

    /**
     * The caller picks the final state: only RELEASED makes later calls do nothing, while any
     * other state leaves this object ready for another play().
     */
    override fun release(targetState: IPlayer.State) {
        if (playerState == IPlayer.State.RELEASED) return
        handler.removeCallbacks(retry)
        player?.release()
        player = null
        setState(targetState, targetState)
    }

    override fun seekTo(msec: Long) {
        val p = player ?: return
        p.seekTo(msec)
        // SEEKING lasts until the seek-complete listener settles it.
        setState(IPlayer.State.SEEKING)
    }

    override fun getCurrentPosition() = player?.currentPosition ?: 0L

    override fun getLength() = player?.duration ?: 0L

    /**
     * For example, a length of 200,000 ms at 25% gives 50,000; multiplying before dividing avoids
     * losing the percentage to integer division.
     */
    override fun getLoadedLength() = getLength() * bufferPercent / 100

    override fun setVolume(volume: Float) {
        player?.setVolume(volume, volume)
    }

    override val isPlaying: Boolean
        get() = player?.isPlaying == true

    override fun setLooping(looping: Boolean) {
        // The setting is written to the data source as well, so a player rebuilt by play() or a
        // retry keeps it.
        dataSource?.isLooping = looping
        player?.setLooping(looping)
    }

    override fun getVideoWidth() = player?.videoWidth ?: 0

    override fun getVideoHeight() = player?.videoHeight ?: 0
}
