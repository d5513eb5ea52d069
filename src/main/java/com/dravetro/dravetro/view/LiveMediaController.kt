/*
 * Shows a live channel's playback overlay with title, icon, current and next program times,
 * progress, a loader and next/previous buttons. The player drives it through the IMediaController
 * overrides, which post visibility changes to the UI thread. The screen fills in program data
 * through the plain setters and hooks up the buttons via nextClick and prevClick.
 */
package com.dravetro.dravetro.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Prefs
import com.dravetro.dravetro.utils.gone
import com.dravetro.dravetro.utils.visible
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.data.Epg
import com.brabetor.gmediaplayer.IMediaController
import com.brabetor.gmediaplayer.IPlayer
import kotlinx.android.synthetic.main.live_controller.view.*

class LiveMediaController : FrameLayout, IMediaController {

    private val prefs by lazy { Prefs(context) }
    // Computed on first use and then kept, so a later preference change is not picked up. A stored
    // 12 gives a 12-hour clock with AM/PM; any other value gives 24-hour time.
    private val timeFormat by lazy {
        if (prefs.getTimeformat() == 12) "hh:mm a" else "HH:mm"
    }


    constructor(ctx: Context) : super(ctx) {
        View.inflate(context, R.layout.live_controller, this)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        View.inflate(context, R.layout.live_controller, this)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes) {
        View.inflate(context, R.layout.live_controller, this)
    }


    fun setTitle(title: String) {
        txtTitle.text = title
    }


    fun setProgress(progress: Int) {
        pgbProgress.progress = progress
    }

    // A null program leaves the old text, times and progress in place. The bar is shared with
    // setProgress, so whichever call runs last wins.
    fun setCurrentProgram(program: Epg?) {
        program?.apply {
            txtCurrentProgram.text = "Now: %s".format(title)
            txtCPTime.text = "%s - %s".format(formatToPattern(startTimestamp, timeFormat),
                    formatToPattern(stopTimestamp, timeFormat))
            pgbProgress.progress = this.progress
        }
    }

    fun setImage(url: String?) {
        Glide.with(this).load(url).into(imgIcon)
    }

    fun setNextProgram(program: Epg?) {
        program?.apply {
            txtNextProgram.text = "Next: %s".format(title)

            txtNPTime.text = "%s - %s".format(formatToPattern(startTimestamp, timeFormat),
                    formatToPattern(stopTimestamp, timeFormat))
        }
    }

    // Only current is checked. PAUSED and any other unlisted state leave the loader unchanged.
    override fun onStateChanged(current: IPlayer.State, target: IPlayer.State) {
        if (current == IPlayer.State.PLAYING) hideLoader()
        else if (current == IPlayer.State.BUFFERING) showLoader()
        else if (current == IPlayer.State.STOPPED ||
                current == IPlayer.State.RELEASED ||
                current == IPlayer.State.COMPLETED) {
            hideLoader()
        }
    }


    // Posted so the player can call it from any thread. The setters above are not posted and must
    // run on the UI thread.
    override fun showLoader() {
        post {
            loader.visible()
        }
    }

    override fun hideLoader() {
        post {
            loader.gone()
        }
    }

    override fun show(showButtons: Boolean) {
        post {
            this.visible()
            if (showButtons) {
                btnNext.visible()
                btnPrevious.visible()
            } else {
                btnNext.gone()
                btnPrevious.gone()
            }
        }
    }

    override fun hide() {
        post {
            this.gone()
        }
    }


    var nextClick: ((view: View) -> Unit)? = null
        set(value) {
            field = value
            // Null clears the button's click handler; otherwise each click calls the function with
            // the clicked view.
            btnNext.setOnClickListener(value?.let { func -> View.OnClickListener { func(it) } })
        }

    var prevClick: ((view: View) -> Unit)? = null
        set(value) {
            field = value
            btnPrevious.setOnClickListener(value?.let { func -> View.OnClickListener { func(it) } })
        }


}
