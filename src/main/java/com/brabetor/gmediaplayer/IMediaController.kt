/*
 * Playback overlay contract: show or hide the overlay, toggle a loader, and react to current
 * versus target player states.
 */
package com.brabetor.gmediaplayer

interface IMediaController {
    fun show(showButtons: Boolean = false)
    fun hide()
    fun showLoader()
    fun hideLoader()
    fun onStateChanged(current : IPlayer.State, target : IPlayer.State)
}
