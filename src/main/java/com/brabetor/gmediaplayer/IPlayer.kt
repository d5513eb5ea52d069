package com.brabetor.gmediaplayer

interface IPlayer {

    interface OnStateChangedListener {
        /**
         * Only the new state is passed here, unlike IMediaController.onStateChanged, which gets
         * both current and target.
         */
        fun onChange(state: State)
    }

    interface OnErrorListener {
        fun onError(what: Int, extra: Int)
    }

    interface OnVideoSizeChangedListener {
        fun onChange(width: Int, height: Int)
    }

    interface OnBufferingUpdateListener {
        fun onUpdate(percent: Int)
    }

    interface OnInfoListener {
        fun onInfo(what: Int, extra: Int)
    }

    /**
     * Nullable, so the player can exist with no view attached.
     */
    var videoView: IVideoView?
    val playerState: State

    // Player listeners
    var onStateChangedListener: OnStateChangedListener?
    var onErrorListener: OnErrorListener?
    var onVideoSizeChangedListener: OnVideoSizeChangedListener?
    var onBufferingUpdateListener: OnBufferingUpdateListener?
    var onInfoListener: OnInfoListener?

    // Playback states
    enum class State {
        IDLE,
        BUFFERING,
        PLAYING,
        PAUSED,
        STOPPED,
        RELEASED,
        SEEKING,
        COMPLETED
    }

    // Media info
    var dataSource: GMedia?

    // Info codes
    companion object {
        // These info codes run consecutively from 1000 to 1005, each one distinct.
        val INFO_STOPPED = 1000
        val INFO_BUFFERING_STARTED = 1001
        val INFO_BUFFERING_COMPLETED = 1002
        val INFO_PLAYING_STARTED = 1003
        val INFO_SEEK_COMPLETE = 1004
        val INFO_PLAYBACK_COMPLETE = 1005
    }

    // D I S P L A Y
    fun getVideoWidth(): Int
    fun getVideoHeight(): Int

    // P L A Y B A C K
    fun play()
    fun pause()
    fun resume()
    fun stop()
    /**
     * The target state defaults to RELEASED, so a plain release() ends there; callers may pass
     * another State instead.
     */
    fun release(targetState: State = State.RELEASED)

    // S E E K
    fun seekTo(msec: Long)

    // D U R A T I O N
    fun getCurrentPosition(): Long
    fun getLength(): Long
    fun getLoadedLength(): Long

    // V O L U M E
    fun setVolume(volume: Float)

    // P R O P S
    val isPlaying: Boolean
    fun setLooping(looping: Boolean)
}
