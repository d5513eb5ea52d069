/*
 * A SurfaceView that serves as the video output for the gmediaplayer IVideoView contract. It
 * exposes its SurfaceHolder and that holder's Surface, and pushes the Surface to
 * onSurfaceChangedListener whenever the surface is created or its format or size changes. Each
 * constructor registers the same holder callback, so the listener works no matter how the view is
 * inflated. The listener must be set before the surface is created, or the first notification is
 * lost. Aspect ratio, opaque surface and release calls do not change anything in this view.
 */
package com.dravetro.dravetro.view

import android.content.Context
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.brabetor.gmediaplayer.IMediaController
import com.brabetor.gmediaplayer.IVideoView

class LVideoView : SurfaceView, IVideoView {
    override var onSurfaceChangedListener: IVideoView.OnSurfaceChangedListener? = null
    override var videoController: IMediaController? = null

    /**
     * The requested ratio is ignored; the view keeps the size given by its layout.
     */
    override fun setAspectRatio(num: Int, den: Int) {
    }

    override fun setOpaqueSurface() {
    }

    /**
     * Read straight from the holder on each access, so it reflects the current surface or null.
     */
    override val surface: Surface?
        get() {
            return holder.surface
        }

    override val surfaceHolder: SurfaceHolder
        get() {
            return holder
        }

    override fun release() {

    }

    constructor(ctx: Context) : super(ctx) {
        // Creation and change both forward the current surface; surfaceDestroyed sends nothing, so
        // the listener is not told when the surface goes away.
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder?) {
                onSurfaceChangedListener?.onSurfaceChanged(holder?.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }

            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                onSurfaceChangedListener?.onSurfaceChanged(holder?.surface)
            }
        })
    }

    /**
     * Used for XML inflation; it registers the same forwarding callback as the one-argument
     * constructor.
     */
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder?) {
                onSurfaceChangedListener?.onSurfaceChanged(holder?.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }

            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                onSurfaceChangedListener?.onSurfaceChanged(holder?.surface)
            }
        })
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes) {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder?) {
                onSurfaceChangedListener?.onSurfaceChanged(holder?.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }

            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                onSurfaceChangedListener?.onSurfaceChanged(holder?.surface)
            }
        })
    }
}
