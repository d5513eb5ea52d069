/*
 * Checks the video players against the mock server, whose media answers are short byte bodies that
 * announce a 60-second duration. The first test drives VodPlayerActivity for movie 21 through
 * play, pause, seek and skip buttons. It reads the activity's private mediaPlayer by reflection
 * and compares its state and position with what the controller shows. The other two tests build an
 * IJKMediaPlayer directly, with a controller and listeners that append to a shared states list.
 * They check the exact order of reported states, and the retry after a 403.
 */
package com.dravetro.dravetro

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IMediaController
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.IPlayer.State
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import com.dravetro.dravetro.activity.VodPlayerActivity
import com.dravetro.dravetro.view.LVideoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest : Fixture() {

    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun vodPlayerControllerFollowsAndDrivesThePlayer() {
        sync()
        val activity = Robolectric.buildActivity(VodPlayerActivity::class.java, Intent()
                .putExtra("type", VodPlayerActivity.TYPE_MOVIE).putExtra("stream", 21)).setup().get()
        // mediaPlayer is private, so it is read by reflection; the cast throws if it is not an
        // IPlayer.
        val player = VodPlayerActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(activity) as IPlayer
        val loader = activity.findViewById<View>(R.id.loader)
        val button = activity.findViewById<ImageButton>(R.id.btnPlayPause)
        fun icon() = shadowOf(button.drawable).createdFromResId
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

        idleUntil { player.playerState == State.PLAYING && loader.visibility == View.GONE }
        assertEquals(R.drawable.ic_pause, icon())
        // Moves the looper's clock three seconds so playback advances; the shown time changes on a
        // later tick, hence the wait that follows.
        looper.idleFor(Duration.ofSeconds(3))
        idleUntil { text(R.id.txtCurrentTime) == "00:00:03" }
        // Total time comes from the 60-second X-Content-Duration header the fixture sends.
        assertEquals("00:01:00", text(R.id.txtTotalTime))

        button.performClick()
        idleUntil { player.playerState == State.PAUSED && icon() == R.drawable.ic_play }
        // While paused, the position must stay put even though the clock moves two seconds.
        val paused = player.getCurrentPosition()
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(paused, player.getCurrentPosition())
        button.performClick()
        idleUntil { player.playerState == State.PLAYING && icon() == R.drawable.ic_pause }

        // D-pad right on the seek bar is a user's seek, one step (a 20th of 60 s) on from 3 s
        val seekbar = activity.findViewById<SeekBar>(R.id.seekbar)
        seekbar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // A one-second window allows for play between the key and the check: 3 s plus one 3 s step
        // gives at least 6000 ms.
        idleUntil { player.getCurrentPosition() in 6000L until 7000L }

        // FORWARD, then REWIND, each move the player, the shown time and the seek bar one 10 s step
        activity.findViewById<View>(R.id.btnFForward).performClick()
        // Seek bar progress is in whole seconds here: 16000 to 16999 ms shows as 16.
        idleUntil { player.getCurrentPosition() in 16000L until 17000L && text(R.id.txtCurrentTime) == "00:00:16" && seekbar.progress == 16 }
        activity.findViewById<View>(R.id.btnFRewind).performClick()
        idleUntil { player.getCurrentPosition() in 6000L until 7000L && text(R.id.txtCurrentTime) == "00:00:06" && seekbar.progress == 6 }
    }

    /**
     * The listener, the controller and the error listener all append here in call order, so each
     * test compares the whole sequence.
     */
    private val states = mutableListOf<String>()
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own player and
     * states list.
     */
    private val player = IJKMediaPlayer().apply {
        videoView = LVideoView(RuntimeEnvironment.getApplication()).apply {
            videoController = object : IMediaController {
                override fun show(showButtons: Boolean) {}
                override fun hide() {}
                override fun showLoader() {}
                override fun hideLoader() {}
                override fun onStateChanged(current: State, target: State) { states += "controller $current $target" }
            }
        }
        onStateChangedListener = object : IPlayer.OnStateChangedListener {
            override fun onChange(state: State) { states += "listener $state" }
        }
        onErrorListener = object : IPlayer.OnErrorListener {
            override fun onError(what: Int, extra: Int) { states += "error $extra" }
        }
    }

    private fun play(path: String) = player.apply {
        // A retry interval of 1000 ms, which the retry test times against to the millisecond.
        dataSource = GMedia().apply { uri = serverUrl + path; retryInterval = 1000 }
        play()
    }

    @Test
    fun ijkPlayerReportsStateChanges() {
        play("movie/demo/demo/21.mkv")
        idleUntil { player.playerState == State.PLAYING }
        player.pause()
        player.resume()
        player.seekTo(2000)
        looper.idle()
        // Each state goes to the listener first, then to the controller with current and target.
        // flatMap rebuilds that pairing, so "BUFFERING PLAYING" becomes listener BUFFERING, then
        // controller BUFFERING PLAYING.
        assertEquals(listOf("BUFFERING PLAYING", "PLAYING PLAYING", "PAUSED PAUSED", "PLAYING PLAYING", "SEEKING PLAYING", "PLAYING PLAYING")
                .flatMap { listOf("listener ${it.substringBefore(' ')}", "controller $it") }, states)
    }

    @Test
    fun ijkPlayerRetriesAfterAnErrorUntilReleased() {
        // The password segment is not demo, so the dispatcher answers 403 for this path.
        val path = "live/demo/wrong/11.ts"
        fun tries() = requests.count { it.endsWith(path) }
        play(path)
        idleUntil { player.playerState == State.STOPPED }
        // The 403 arrives as the error's extra, after both STOPPED reports.
        assertEquals(listOf("listener BUFFERING", "controller BUFFERING PLAYING", "listener STOPPED", "controller STOPPED PLAYING", "error 403"), states)
        // At 999 ms of the 1000 ms interval only the first request has been made; one more
        // millisecond sets off the second.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(1, tries())
        looper.idleFor(Duration.ofMillis(1))
        idleUntil { tries() == 2 && player.playerState == State.STOPPED }

        player.release()
        assertEquals(State.RELEASED, player.playerState)
        states.clear()
        // After release, two seconds pass with no retry. Every call afterwards is ignored: no new
        // request and no state report.
        looper.idleFor(Duration.ofSeconds(2))
        player.play()
        player.pause()
        player.seekTo(1000)
        player.release()
        looper.idle()
        assertEquals(2, tries())
        assertEquals(emptyList<String>(), states)
    }
}
