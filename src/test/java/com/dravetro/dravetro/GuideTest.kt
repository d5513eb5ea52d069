/*
 * Checks that the TV guide is fetched from the mock server's xmltv.php and stored on channels. One
 * test fetches it from Home's update button with auto sync turned off. The other fetches it just
 * by opening Home, with the timeline shifted one hour. Stored programmes are read back through
 * Core.getStream and compared by title and start time.
 */
package com.dravetro.dravetro

import android.view.View
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.utils.Prefs
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GuideTest : Fixture() {
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    /**
     * Start time of the named programme on stream 11; first throws if no programme has that title.
     */
    private fun start(title: String) = Core.getStream(11)!!.programs.first { it.title == title }.startTimestamp

    @Test
    fun updateEpgButtonLoadsGuideOntoChannels() {
        sync()
        prefs.setAutoSyncEpg(false)
        val home = home()
        // With auto sync off, opening Home must not fetch the guide, as the request log shows.
        assertTrue(requests.none { "xmltv.php" in it })
        home.findViewById<View>(R.id.btnUpdateEpg).performClick()
        idleUntil { Utils.getUpdateTime() > 0 }
        assertEquals(listOf("Yesterday Show", "Morning & More", "Now On", "Later"), Core.getStream(11)!!.programs.map { it.title })
        assertEquals(listOf("Match"), Core.getStream(12)!!.programs.map { it.title })
        assertTrue(Core.getStream(13)!!.programs.isEmpty())
        // With no timeshift this programme starts exactly one hour before the current minute, the
        // minute the fixture builds its times from.
        assertEquals(now - 3_600_000, start("Now On"))
        // A failed download keeps the guide there is.
        server.shutdown()
        home.findViewById<View>(R.id.btnUpdateEpg).performClick()
        assertEquals(4, Core.getStream(11)!!.programs.size)
    }

    @Test
    fun epgTimelineShiftsProgrammes() {
        sync()
        prefs.setEpgTimeshift("1")
        home()
        idleUntil { Utils.getUpdateTime() > 0 }
        // A shift of "1" moves the same programme an hour later, from now minus one hour to now
        // itself.
        assertEquals(now, start("Now On"))
    }
}
