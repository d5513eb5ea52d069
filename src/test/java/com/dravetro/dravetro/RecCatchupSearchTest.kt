/*
 * Covers three Home content screens on the synced catalogue and the loaded guide. Recordings lists
 * programmes that carry a recording path and opens only files that exist. Catchup lists programmes
 * by the day they ended and opens their timeshift URL. Search matches part of a name, ignoring
 * case, across channels, movies and series, and opens the hit.
 */
package com.dravetro.dravetro

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.brabetor.core.api.Core
import com.brabetor.core.common.updateMe
import com.dravetro.dravetro.activity.LivePlayerActivity
import com.dravetro.dravetro.activity.VodPlayerActivity
import com.dravetro.dravetro.fragments.CatchupFragment
import com.dravetro.dravetro.fragments.RecordingsFragment
import com.dravetro.dravetro.fragments.SearchFragment
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecCatchupSearchTest : ScreenTest() {
    private val hour = 3_600_000L

    @Test
    fun recordingsListMarkedProgrammesAndPlayOnlyRecordedFiles() {
        sync(); loadGuide()
        val file = tmp.newFile("morning.mp4")
        // Programmes of the first stream Core returns; setting recordingPath through updateMe is
        // what puts a programme on the recordings list.
        val programs = Core.getAllEpg(false, 1).blockingFirst()[0].programs
        programs.first { it.title == "Morning & More" }.updateMe { _, e -> e.recordingPath = file.path }
        // Later points at a file that is never created, so its row gives the not-recorded toast.
        programs.first { it.title == "Later" }.updateMe { _, e -> e.recordingPath = tmp.root.path + "/later.mp4" }
        show(RecordingsFragment())
        assertEquals(listOf("Morning & More", "Later"), titles())
        rows()[1].performClick()
        assertEquals("File doesn't exist or not recorded yet", ShadowToast.getTextOfLatestToast())
        rows()[0].performClick()
        // The VOD player is started in recording mode with the real file's path.
        assertEquals(listOf(VodPlayerActivity::class.java.name, VodPlayerActivity.TYPE_RECORDING, file.path), started("type", "path"))
    }

    @Test
    fun catchupListsProgrammesEndedOnTheChosenDayAndPlaysTheirTimeshift() {
        sync(); loadGuide()
        show(CatchupFragment())
        val days = home.findViewById<Spinner>(R.id.spnDays)
        // Counts whole calendar days from t to today in the default zone, so a programme's day
        // depends on the hour the test runs.
        fun daysAgo(t: Long) = Days.daysBetween(LocalDate(t), LocalDate.now()).days
        // Yesterday Show ended 25 hours ago and Morning & More one hour ago. Each spinner position
        // must list exactly those whose end is that many days back.
        val ended = mapOf("Yesterday Show" to now - 25 * hour, "Morning & More" to now - hour)
        for (day in 0..1) {
            days.setSelection(day); idle()
            assertEquals(ended.filterValues { daysAgo(it) == day }.keys.toList(), titles())
        }
        // Picking the day Morning & More ended puts it in row 0.
        days.setSelection(daysAgo(now - hour)); idle()
        rows()[0].performClick()
        // The start two hours back, in the yyyy-MM-dd:HH-mm form the timeshift URL carries.
        val start = DateTimeFormat.forPattern("yyyy-MM-dd:HH-mm").print(now - 2 * hour)
        assertEquals(listOf(VodPlayerActivity::class.java.name, VodPlayerActivity.TYPE_CATCHUP, "http://127.0.0.1:${server.port}/timeshift/demo/demo/60/$start/11.ts"),
                started("type", "path"))
    }

    @Test
    fun searchFindsByPartOfTheNameAndOpensTheHit() {
        sync()
        // SearchFragment is shown afresh for every search. The spinner position picks the kind: 0
        // gives channels, 1 movies and 2 series.
        fun search(type: Int, text: String): List<View> {
            show(SearchFragment())
            home.findViewById<Spinner>(R.id.spnType).setSelection(type)
            home.findViewById<EditText>(R.id.etSearch).setText(text)
            idle()
            return rows()
        }
        search(0, "TA")
        // "TA" matches both names regardless of case; row 1, Zeta News, opens the live player on
        // stream 11.
        assertEquals(listOf("Beta Kids", "Zeta News"), titles(R.id.txtTitle))
        rows()[1].performClick()
        assertEquals(listOf(LivePlayerActivity::class.java.name, 11), started("stream"))
        search(1, "vie a")[0].performClick(); idle()
        assertEquals("Movie A | Info", home.findViewById<TextView>(R.id.txtTitle).text.toString())
        // Two series match "SHOW", and row 1 opens The Show's info page.
        assertEquals(2, search(2, "SHOW").size)
        rows()[1].performClick(); idle()
        assertEquals("The Show | Info", home.findViewById<TextView>(R.id.txtTitle).text.toString())
    }
}
