/*
 * Shows the on-demand playback overlay with title, elapsed and total time, a seek bar, a loader
 * and play/pause, fast-forward and rewind buttons. User actions go out as events on four RxJava
 * PublishSubjects wired in onFinishInflate, while the player pushes state, duration and position
 * back in. The seek bar counts in units of the incoming values divided by 1000.
 */
package com.dravetro.dravetro.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.gone
import com.dravetro.dravetro.utils.isVisible
import com.dravetro.dravetro.utils.toDuration
import com.dravetro.dravetro.utils.visible
import com.brabetor.gmediaplayer.IMediaController
import com.brabetor.gmediaplayer.IPlayer
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.vod_controller.view.*

class VodMediaController : FrameLayout, IMediaController {
    override fun showLoader() {
        loader.post { loader.visible() }

    }

    override fun hideLoader() {
        loader.post { loader.gone() }

    }

    // Focus moves to play/pause only when the overlay goes from hidden to visible, so repeated
    // calls while it is shown leave focus where it is.
    override fun show(showButtons: Boolean) {
        post {
            if (!isVisible()) {
                this.visible()
                btnPlayPause.requestFocus()
            }
        }
    }

    override fun hide() {
        post {
            this.gone()
        }
    }

    fun setTitle(title: String?) {
        txtTitle.text = title
    }

    // Not posted, so call it on the UI thread. Example: 90500 gives a seek bar max of 90, because
    // the division truncates toward zero.
    fun setDuration(duration: Long) {
        txtTotalTime.text = duration.toDuration()
        seekbar.max = (duration / 1000).toInt()
    }

    // Emits progress in the seek bar's units. Subscribers get only events sent after they
    // subscribe, and the handlers read these properties at each event, so assigning a new subject
    // redirects later events.
    var seekListener: PublishSubject<Int> = PublishSubject.create()
    var playPauseListener: PublishSubject<Unit> = PublishSubject.create()
    var fforwardListener: PublishSubject<Unit> = PublishSubject.create()
    var frewindListener: PublishSubject<Unit> = PublishSubject.create()

    // All listeners are wired here. Android calls this when the view is inflated from a layout; the
    // constructors used from code call it themselves.
    override fun onFinishInflate() {
        super.onFinishInflate()

        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Updates from setPosition arrive with fromUser false, so they are not echoed back
                // as seeks.
                if (fromUser) {
                    seekListener.onNext(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        btnFForward.setOnClickListener { fforwardListener.onNext(Unit) }
        btnFRewind.setOnClickListener { frewindListener.onNext(Unit) }
        btnPlayPause.setOnClickListener { playPauseListener.onNext(Unit) }


    }


    fun setPosition(position: Long) {
        txtCurrentTime.text = position.toDuration()
        // For example, 45999 becomes progress 45.
        seekbar.progress = (position / 1000).toInt()
    }

    // PLAYING shows the pause icon, while BUFFERING and the stopped, released, completed or paused
    // states show play. Any other state changes nothing, and the icon update is posted like the
    // loader.
    override fun onStateChanged(current: IPlayer.State, target: IPlayer.State) {
        if (current == IPlayer.State.PLAYING) {
            hideLoader()
            btnPlayPause.post { btnPlayPause.setImageResource(R.drawable.ic_pause) }
        } else if (current == IPlayer.State.BUFFERING) {
            showLoader()
            btnPlayPause.post { btnPlayPause.setImageResource(R.drawable.ic_play) }

        } else if (current == IPlayer.State.STOPPED ||
                current == IPlayer.State.RELEASED ||
                current == IPlayer.State.COMPLETED ||
                current == IPlayer.State.PAUSED) {
            hideLoader()
            btnPlayPause.post { btnPlayPause.setImageResource(R.drawable.ic_play) }
        }

    }

    // Inflates first so the views exist before onFinishInflate attaches listeners to them.
    constructor(ctx: Context) : super(ctx) {
        View.inflate(context, R.layout.vod_controller, this)
        onFinishInflate()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        View.inflate(context, R.layout.vod_controller, this)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes) {
        View.inflate(context, R.layout.vod_controller, this)
        onFinishInflate()
    }
}
