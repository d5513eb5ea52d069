/*
 * Drives the live TV screens against the synced mock catalogue. One test opens Live TV from Home
 * and flips categories with the left and right keys. It marks a channel favourite with a long
 * press, then waits for the focused channel's guide lines and its preview stream request. The
 * other test opens the live player on stream 11 in m3u8 format and steps to the previous and next
 * channel of its category. Streams are confirmed through the fixture's request log, not by
 * playback.
 */
package com.dravetro.dravetro

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.brabetor.core.api.Core
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.LivePlayerActivity
import com.dravetro.dravetro.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveTvTest : Fixture() {

    /**
     * Matches on the end of the logged URL, so it only finds requests whose path is not followed
     * by a query string.
     */
    private fun requested(path: String) = requests.any { it.endsWith(path) }

    @Test
    fun liveTvSwitchesCategoriesTogglesFavouritesAndPreviewsTheFocusedChannel() {
        sync()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnLiveTv).performClick()
        idle()
        val view = home.supportFragmentManager.findFragmentById(R.id.content)!!.view!!
        val title = view.findViewById<TextView>(R.id.txtTitle)
        val rows = view.findViewById<RecyclerView>(R.id.recyclerChannels)
        fun row(i: Int) = rows.getChildAt(i)
        // Sends only the key-down event through the activity; that alone switches the category
        // title here.
        fun key(code: Int) = home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

        assertEquals("All", title.text)
        assertEquals(3, rows.adapter!!.itemCount)
        assertEquals("0001", row(0).findViewById<TextView>(R.id.count).text)
        assertEquals("Zeta News", row(0).findViewById<TextView>(R.id.title).text)
        // Left from All lands on Kids, a category with one channel, and right brings back All.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Kids", title.text)
        assertEquals(1, rows.adapter!!.itemCount)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("All", title.text)

        idle()
        val star = { row(0).findViewById<View>(R.id.imgFavoriteIndicator).visibility }
        assertEquals(View.INVISIBLE, star())
        // Row 0 is Zeta News, stream 11: the long press shows its star and stores the stream as
        // favourite.
        row(0).performLongClick()
        idle()
        assertEquals(View.VISIBLE, star())
        assertTrue(Core.getStream(11)!!.isFavorite)

        assertTrue(row(0).requestFocus())
        // Focus starts two things that finish on other threads: the now and next guide lines, and
        // a preview request for the channel's m3u8 stream. The wait covers both, and the third
        // line is expected to stay empty.
        idleUntil { view.findViewById<TextView>(R.id.txtEpg2).text.endsWith("Next Up") && requested("/live/demo/demo/11.m3u8") }
        assertTrue(view.findViewById<TextView>(R.id.txtEpg1).text.endsWith(" Now On"))
        assertEquals("", view.findViewById<TextView>(R.id.txtEpg3).text)
    }

    @Test
    fun livePlayerPlaysInTheChosenFormatAndStepsThroughTheCategory() {
        sync()
        // Saved before the player is built, so the stream URL it requests ends in .m3u8.
        Prefs(RuntimeEnvironment.getApplication()).setStreamFormat("m3u8")
        val player = Robolectric.buildActivity(LivePlayerActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity::class.java).putExtra("stream", 11)).setup().get()
        fun text(id: Int) = player.findViewById<TextView>(id).text.toString()

        idleUntil { text(R.id.txtNextProgram) == "Next: Next Up" && requested("/live/demo/demo/11.m3u8") }
        assertEquals("Zeta News", text(R.id.txtTitle))
        assertEquals("Now: Now On", text(R.id.txtCurrentProgram))

        // Previous from Zeta News moves to alpha sport and requests its stream 12; next brings
        // back Zeta News.
        player.findViewById<View>(R.id.btnPrevious).performClick()
        assertEquals("alpha sport", text(R.id.txtTitle))
        idleUntil { requested("/live/demo/demo/12.m3u8") }
        player.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("Zeta News", text(R.id.txtTitle))
    }
}
