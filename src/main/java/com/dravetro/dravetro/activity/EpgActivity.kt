/*
 * Shows a programme guide as a scrollable grid of channels and events, filtered by category tabs,
 * with a live preview player, a ticking clock and a details panel for the selected event. onCreate
 * starts the clock and wires the tabs and grid listeners, then updateCategories loads the tabs,
 * selects the first one and calls updateData, which fills the viewer. Clicking a channel or event
 * plays it in the preview, and clicking the one already playing opens LivePlayerActivity.
 * Long-clicking a future event schedules a recording. currentStream and categoryId are the shared
 * state: onResume rebuilds the player from currentStream, and every EPG reload reads categoryId.
 */
package com.dravetro.dravetro.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.greysonparrelli.permiso.Permiso
import com.dravetro.dravetro.R
import com.dravetro.dravetro.recording.RecordingJob
import com.dravetro.dravetro.utils.Constants
import com.dravetro.dravetro.utils.Prefs
import com.dravetro.dravetro.utils.gone
import com.dravetro.dravetro.utils.isValidFile
import com.dravetro.dravetro.utils.visible
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import com.brabetor.core.common.updateMe
import com.brabetor.core.data.Category
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream
import com.brabetor.epg.EPGClickListener
import com.brabetor.epg.EPGViewer
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_epg.*

import net.idik.lib.slimadapter.SlimAdapter

class EpgActivity : BaseActivity(), EPGClickListener {

    /**
     * Subscription for the current EPG load. It is disposed before each new load, so a slower
     * earlier load for another tab can no longer deliver its data to the grid.
     */
    private var disposable: Disposable? = null
    private var catDisposable: Disposable? = null

    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }

    private var currentStream: Stream? = null
    private var mediaPlayer: IPlayer? = null
    var timerDisposable: Disposable? = null
    /**
     * Stays -1 until categories arrive, and also stays -1 when the category list is empty. That
     * value is passed to Core.getAllEpg unchanged.
     */
    private var categoryId = -1
    private val prefs by lazy { Prefs(this) }
    /**
     * A stored value of 12 gives a 12-hour clock, and any other value gives 24-hour. Being lazy,
     * it is read once per activity instance, so a preference change shows only after the activity
     * is recreated.
     */
    private val timeFormat by lazy {
        if (prefs.getTimeformat() == 12) "hh:mm a" else "HH:mm"
    }

    /**
     * A second click on the channel already in the preview opens it full screen, with its streamId
     * as the "stream" extra. A different channel replaces the preview. A null channel sets
     * currentStream to null, and playStream then does nothing, so the old player keeps running.
     */
    override fun onChannelClicked(channelPosition: Int, epgChannel: Stream?) {
        if (this.currentStream != null && epgChannel != null && this.currentStream?.streamId == epgChannel.streamId) {

            startActivity(Intent(this, LivePlayerActivity::class.java).apply {
                putExtra("stream", this@EpgActivity.currentStream?.streamId ?: -1)
            })
        } else {
            this.currentStream = epgChannel
            playStream()
        }
    }

    /**
     * Works like onChannelClicked, but matches on the event's channel. An event of the playing
     * channel opens full screen, and an event of any other channel switches the preview to that
     * channel.
     */
    override fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?) {

        if (this.currentStream != null && epgEvent != null &&
                this.currentStream?.streamId == epgEvent.channel?.streamId) {
            startActivity(Intent(this, LivePlayerActivity::class.java).apply {
                putExtra("stream", this@EpgActivity.currentStream?.streamId ?: -1)
            })
        } else {
            this.currentStream = epgEvent?.channel
            playStream()
        }

    }

    override fun onResetButtonClicked() {

    }

    /**
     * Only events that start in the future and have no recordingPath can be scheduled. The limit
     * uses the overlap count for the event's span: with maxConnections 3, scheduling is refused
     * once that count exceeds 1.
     */
    override fun onEventLongClicked(channelPosition: Int, programPosition: Int, epgEvent: Epg?) {
        if (epgEvent != null) {
            if (epgEvent.startTimestamp > now() && epgEvent.recordingPath == null) {
                val max =user.maxConnections
                if (Core.countRecordingsAtSameTime(epgEvent.startTimestamp, epgEvent.stopTimestamp) > max-2) {
                    Toast.makeText(this, "You can not record more than ${max -1} at the same time",Toast.LENGTH_LONG).show()
                } else {
                    // Storage permissions are needed to write the file. The rationale callback
                    // shows a toast and then continues the request. If any permission is denied,
                    // nothing is scheduled and no message is shown.
                    Permiso.getInstance().requestPermissions(object : Permiso.IOnPermissionResult {
                        override fun onRationaleRequested(provided: Permiso.IOnRationaleProvided?, vararg permissions: String) {
                            Toast.makeText(this@EpgActivity, "You can not use recording feature without these permissions", Toast.LENGTH_LONG).show()
                            provided?.onRationaleProvided()
                        }

                        override fun onPermissionResult(result: Permiso.ResultSet?) {
                            if(result?.areAllPermissionsGranted() == true){
                                // Falls back to Constants.BASE_PATH when no recording path is
                                // configured. mkdirs creates any missing parent folders.
                                val recordPath = Utils.getRecordingPath() ?: Constants.BASE_PATH
                                val dir = File(recordPath)
                                if(!dir.exists()) {
                                    dir.mkdirs()
                                }
                                // A non-null recordingPath marks the event as scheduled; that
                                // blocks a second schedule above and drives the RECORDING / SET TO
                                // RECORD / RECORDED label. A slash in a name would make a
                                // subfolder, so the file stays in dir.
                                epgEvent.updateMe {r , e->
                                    e.recordingPath = File(dir, "${epgEvent.channel?.name}|${epgEvent.title}|${formatToPattern(epgEvent.startTimestamp,"dd:MM:yy HH:mm")}-${formatToPattern(epgEvent.stopTimestamp,"dd:MM:yy HH:mm")}.mp4".replace('/', '_')).path
                                }
                                RecordingJob.schedule(epgEvent)
                                Toast.makeText(this@EpgActivity, "This program is set to record", Toast.LENGTH_LONG).show()
                            }
                        }

                    }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            } else {
                Toast.makeText(this, "This program can not be recorded", Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * One tab per Category. Tapping a tab switches categoryId and reloads the grid. The currently
     * playing stream is left unchanged.
     */
    private val tabAdapter by lazy {
        SlimAdapter.create()
                .register<Category>(R.layout.tab_item) { data, injector ->
                    injector.text(R.id.txtTitle, data.categoryName)
                            .clicked(R.id.tab_item) {
                                categoryId = data.categoryId
                                updateData()
                            }


                }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)



        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        // Ticks once a second on the main thread to refresh the clock. retry resubscribes after an
        // error, so the clock keeps running. The subscription is disposed in onDestroy.
        timerDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .retry()
                .subscribe(
                        {
                            findViewById<TextView>(R.id.txtTime)?.text = formatToPattern(System.currentTimeMillis(), timeFormat)

                        },
                        {
                            it.printStackTrace()
                        }
                )
        // Category tabs scroll horizontally.
        categoriesRecycler.layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
        categoriesRecycler.adapter = tabAdapter

        findViewById<EPGViewer>(R.id.viewer).setEPGClickListener(this)
        viewer.isLongClickable = true
        // Fills the details panel for the selected event, and clears it when nothing is selected.
        // The recording label is chosen from recordingPath and time: RECORDING while the event
        // runs, SET TO RECORD before it starts, and RECORDED afterwards.
        findViewById<EPGViewer>(R.id.viewer).setEventSelectedListener { channel, epg ->
            if (epg == null) {
                findViewById<TextView>(R.id.txtEpgTitle).text = ""
                findViewById<TextView>(R.id.txtDescription).text = ""
                findViewById<TextView>(R.id.txtEpgTime).text = ""

            } else {
                findViewById<TextView>(R.id.txtEpgTitle).text = epg.title
                findViewById<TextView>(R.id.txtDescription).text = epg.description
                findViewById<TextView>(R.id.txtEpgTime).text = String.format("%s - %s", formatToPattern(epg.startTimestamp, timeFormat), formatToPattern(epg.stopTimestamp, timeFormat))
                if (epg.recordingPath == null) {
                    findViewById<TextView>(R.id.txtRecorded)?.gone()
                } else {
                    if(epg.isCurrent){
                        findViewById<TextView>(R.id.txtRecorded)?.visible()
                        findViewById<TextView>(R.id.txtRecorded)?.text =  "RECORDING"
                    } else if(epg.startTimestamp > now()) {
                        findViewById<TextView>(R.id.txtRecorded)?.visible()
                        findViewById<TextView>(R.id.txtRecorded)?.text =  "SET TO RECORD"
                    }else {
                        // The comparison is with false, so the label is hidden only when
                        // isValidFile reports false for the stored path.
                        if(epg.recordingPath?.isValidFile() == false) {
                            findViewById<TextView>(R.id.txtRecorded)?.gone()
                        } else {
                            findViewById<TextView>(R.id.txtRecorded)?.visible()
                            findViewById<TextView>(R.id.txtRecorded)?.text =  "RECORDED"
                        }

                    }

                }
            }

        }

        // The grid uses the same 12- or 24-hour format as the clock and the details panel.
        viewer?.setTimeFormat(timeFormat)

        // Starts the chain: categories load, the first tab is selected, then the EPG loads.
        updateCategories()

    }

    /**
     * Loads the EPG for categoryId, honouring the show-all-channels preference. It hands the
     * result to the viewer and forces a full recalculation and redraw. Errors are only printed.
     */
    fun updateData() {
        disposable?.dispose()
        disposable = Core.getAllEpg(prefs.getShowAllChannelsInEpg(), categoryId).subscribe(
                { res ->
                    res.addChangeListener { _, _ -> }
                    viewer?.setEPGData(res)
                    viewer?.recalculateAndRedraw(null, true)
                },
                { err ->
                    err.printStackTrace()
                }

        )
    }

    /**
     * Builds a fresh IJK player on every call and releases the previous one first. The URL comes
     * from the stream, user, server and the preferred stream format, and the player loops and
     * retries on errors. It does nothing while currentStream is null.
     */
    private fun playStream() {
        if (currentStream != null) {
            mediaPlayer?.release()
            mediaPlayer = IJKMediaPlayer()
            mediaPlayer?.videoView = videoView
            mediaPlayer?.dataSource = GMedia().apply {
                uri = currentStream?.channelUrl(user, server, prefs.getStreamFormat())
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

    }

    /**
     * Replaces any pending category load. After the tabs are filled, the first category becomes
     * current and its EPG is loaded.
     */
    private fun updateCategories() {

        catDisposable?.dispose()
        Core.getLiveCategories(false, false).subscribe(
                { res ->
                    tabAdapter.updateData(res)
                    categoryId = res.firstOrNull()?.categoryId ?: -1
                    updateData()
                },
                { err -> err.printStackTrace() }
        ).let { catDisposable = it }
    }

    /**
     * The player is released on pause and rebuilt in onResume.
     */
    override fun onPause() {
        mediaPlayer?.release()
        super.onPause()
    }

    /**
     * Restarts the preview of currentStream. On the first resume no stream has been chosen yet, so
     * nothing plays.
     */
    override fun onResume() {
        playStream()
        super.onResume()
    }

    /**
     * Key events go to the viewer first, and only keys it does not handle reach the default
     * activity handling. The same applies to key down and long press.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (viewer.onKeyUp(keyCode, event)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (viewer.onKeyDown(keyCode, event)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (viewer.onKeyLongPress(keyCode, event)) {
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * Stops the clock, both loads and the player, then calls Core.release.
     */
    override fun onDestroy() {
        timerDisposable?.dispose()
        disposable?.dispose()
        catDisposable?.dispose()
        mediaPlayer?.release()
        Core.release()
        super.onDestroy()
    }
}
