/*
 * Contract for a view that gives a player its Surface, reports surface replacements through a
 * listener, and holds the media controller.
 */
package com.brabetor.gmediaplayer

import android.view.Surface
import android.view.SurfaceHolder

interface IVideoView {
    val surfaceHolder: SurfaceHolder?
    val surface: Surface?
    var onSurfaceChangedListener: OnSurfaceChangedListener?
    var videoController: IMediaController?
    fun getHeight(): Int
    fun getWidth(): Int
    fun setOpaqueSurface()
    fun release()
    /**
     * Takes the ratio as a fraction, for example 16 and 9.
     */
    fun setAspectRatio(num: Int, den: Int)
    interface OnSurfaceChangedListener {
        fun onSurfaceChanged(surface: Surface?)
    }
}
