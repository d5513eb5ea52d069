/*
 * Checks the playlist sync that Home starts. After login, the first Home fills the categories,
 * streams and series in Core. When auto sync is off, no sync runs until the update button is
 * pressed, and that forced update keeps favourites, recordings and guide programs. A playlist
 * update time above 0 marks a finished sync.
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
class SyncTest : Fixture() {
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    /**
     * Syncs are counted as requests whose URL contains get_live_streams.
     */
    private fun syncs() = requests.count { "get_live_streams" in it }

    @Test
    fun firstStartSyncs() {
        login()
        home()
        idleUntil { Utils.getPlaylistUpdateTime() > 0 }
        assertEquals(listOf("News", "Kids"), Core.getLiveCategories(false, false).blockingFirst().map { it.categoryName })
        assertEquals(listOf("Zeta News", "alpha sport"), Core.getStreamsInCategory(1).blockingFirst().map { it.name })
        assertEquals(2L, Core.countStreams(5))
        assertEquals(2L, Core.countSeries(7))
    }

    @Test
    fun unforcedSyncWaitsAndUpdateButtonKeepsFavouritesAndMarks() {
        sync()
        loadGuide()
        Core.toggleFavorite(Core.getStream(12)!!)
        Core.toggleFavorite(Core.getSeries(31)!!)
        mark("Now On")
        home()
        Prefs(RuntimeEnvironment.getApplication()).setAutoSyncPlaylist(false)
        // With auto sync off and the update time reset to 0, the Home built next must not sync on
        // its own.
        Utils.savePlaylistUpdateTime(0)
        val home = home()
        // The one sync counted so far comes from the setup above.
        assertEquals(1, syncs())
        home.findViewById<View>(R.id.btnUpdatePlaylist).performClick()
        idleUntil { Utils.getPlaylistUpdateTime() > 0 }
        assertEquals(2, syncs())
        assertTrue(Core.getStream(12)!!.isFavorite && Core.getSeries(31)!!.isFavorite)
        assertEquals(listOf("Now On"), Core.getRecordings().blockingFirst().map { it.title })
        // Stream 11 still has the 4 programs that loadGuide gave it, so the update does not clear
        // the guide.
        assertEquals(4, Core.getStream(11)!!.programs.size)
    }
}
