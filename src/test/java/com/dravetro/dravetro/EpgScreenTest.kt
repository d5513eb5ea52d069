/*
 * Robolectric tests of the EPG guide screen, driven by D-pad keys as a remote would be. The first
 * test follows the category tabs, programme details and focus moves between tabs and grid, then
 * presses OK twice on a programme: the first OK starts a preview request for the channel, and the
 * second opens LivePlayerActivity with its stream id. The second test checks that the grid
 * consumes arrow keys until it reaches an edge, where they return false.
 */
package com.dravetro.dravetro

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.widget.TextView
import com.dravetro.dravetro.activity.LivePlayerActivity
import com.dravetro.dravetro.utils.Prefs
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgScreenTest : ScreenTest() {

    @Test
    fun guideShowsCategoryProgrammesAndClickPreviewsThenOpensPlayer() {
        // Out of touch mode, as with a remote, the grid has focus, so OK reaches it and not BACK
        openGuide { Prefs(RuntimeEnvironment.getApplication()).setShowAllChannelsInEpg(true) }
        val viewer = guide.findViewById<View>(R.id.viewer)
        assertTrue(viewer.isFocused)
        val tabs = guide.findViewById<RecyclerView>(R.id.categoriesRecycler)
        // The tabs list only News and Kids, without the All and Favorites entries that
        // Core.getLiveCategories() puts first.
        assertEquals(listOf("News", "Kids"), (0 until tabs.childCount).map { tabs.getChildAt(it).findViewById<TextView>(R.id.txtTitle).text.toString() })
        assertEquals("Now On", text(R.id.txtEpgTitle))
        key(KEYCODE_DPAD_RIGHT)
        val f = DateTimeFormat.forPattern("hh:mm a")
        // The time range is printed in the same hh:mm a pattern, from one hour to two hours after
        // now.
        assertEquals(listOf("Later", "${f.print(now + 3_600_000)} - ${f.print(now + 7_200_000)}", "later"),
                listOf(text(R.id.txtEpgTitle), text(R.id.txtEpgTime), text(R.id.txtDescription)))
        // A focused tab keeps the arrows from the grid, and the activity leaves them to the platform's focus move
        tabs.getChildAt(0).requestFocus()
        assertEquals(listOf(false, false), key(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT))
        assertEquals("Later", text(R.id.txtEpgTitle))
        viewer.requestFocus()
        key(KEYCODE_DPAD_DOWN)
        assertEquals("Match", text(R.id.txtEpgTitle))
        key(KEYCODE_DPAD_CENTER)
        // The preview request ends in the channel's .ts path, and the guide stays open after the
        // first OK.
        idleUntil { requests.any { it.endsWith("/live/demo/demo/12.ts") } }
        assertFalse(guide.isFinishing)
        key(KEYCODE_DPAD_CENTER)
        assertEquals(listOf(LivePlayerActivity::class.java.name, 12), started("stream"))
        // OK on the second tab shows its channels: OK on the grid then previews Beta Kids
        tabs.getChildAt(1).requestFocus()
        key(KEYCODE_DPAD_CENTER)
        // Right after the tab switch, the details are empty until a programme is chosen.
        assertEquals("", text(R.id.txtEpgTitle))
        viewer.requestFocus()
        key(KEYCODE_DPAD_CENTER)
        idleUntil { requests.any { it.endsWith("/live/demo/demo/13.ts") } }
    }

    @Test
    fun keysStopAtTheGridEdgesAndUpDownKeepTheTime() {
        openGuide()
        // The first two lefts move back through earlier programmes; the third left and the up hit
        // edges and are not consumed.
        assertEquals(listOf(true, true, false, false), key(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP))
        assertEquals("Yesterday Show", text(R.id.txtEpgTitle))
        // The first down reaches the next channel; the second has nowhere to go.
        assertEquals(listOf(true, false), key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN))
        assertEquals("Match", text(R.id.txtEpgTitle))
        // Up from Match lands on Now On, not on Yesterday Show where that row was left.
        assertEquals(listOf(true), key(KEYCODE_DPAD_UP))
        assertEquals("Now On", text(R.id.txtEpgTitle))
        assertEquals(listOf(true, false), key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT))
        assertEquals("Later", text(R.id.txtEpgTitle))
    }
}
