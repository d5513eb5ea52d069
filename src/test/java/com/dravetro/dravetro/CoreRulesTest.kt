/*
 * Robolectric tests of Core's data rules against a synced fixture and a loaded guide. They cover
 * sort orders, the virtual All and Favorites categories, catch-up grouped by day, counting
 * overlapping recordings, search, and the date and duration helpers. Each test starts from sync()
 * and loadGuide().
 */
package com.dravetro.dravetro

import com.brabetor.core.api.Core
import com.brabetor.core.api.SortOrder
import com.brabetor.core.common.calculateEpgProgress
import com.brabetor.core.common.parseDate
import com.brabetor.core.common.updateMe
import com.brabetor.core.data.Epg
import com.dravetro.dravetro.utils.toDuration
import io.realm.Realm
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Marks the stored programme with that title for recording, as the guide's long press does. */
fun mark(title: String) = Realm.getDefaultInstance().use { realm ->
    realm.where(Epg::class.java).equalTo("title", title).findFirst()!!.updateMe { _, e -> e.recordingPath = "/rec/$title.ts" }
}

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest : Fixture() {
    private val hour = 3_600_000L

    @Before
    fun load() {
        sync()
        loadGuide()
    }

    private fun names(category: Int, order: SortOrder = SortOrder.DEFAULT) =
            Core.getStreamsInCategory(category, order).blockingFirst().map { it.name }

    @Test
    fun sortOrders() {
        assertEquals(listOf("Movie B", "Movie A"), names(5))
        // A_TO_Z ignores case: "alpha sport" sorts before "Zeta News" even though 'Z' comes before
        // 'a' in character order.
        assertEquals(listOf("alpha sport", "Zeta News"), names(1, SortOrder.A_TO_Z))
        assertEquals(listOf("Zeta News", "alpha sport"), names(1, SortOrder.Z_TO_A))
        assertEquals(listOf("Another Show", "The Show"), Core.getSeriesInCategory(7, SortOrder.A_TO_Z).blockingFirst().map { it.name })
    }

    @Test
    fun virtualCategories() {
        val all = Core.getLiveCategories().blockingFirst()
        // The virtual All and Favorites entries come before the real categories.
        assertEquals(listOf("All", "Favorites", "News", "Kids"), all.map { it.categoryName })
        Core.toggleFavorite(Core.getStream(12)!!)
        assertEquals(listOf("Zeta News", "alpha sport", "Beta Kids"), names(all[0].categoryId))
        assertEquals(listOf("alpha sport"), names(all[1].categoryId))
        // An id that matches no category gives an empty list.
        assertTrue(names(-1).isEmpty())
    }

    @Test
    fun catchupByDay() {
        // Two programmes have already ended, one an hour ago and one 25 hours ago; the filter
        // below works out which day window each belongs to.
        val ended = listOf("Morning & More" to now - hour, "Yesterday Show" to now - 25 * hour)
        for (day in 0..1) {
            // Day 0 runs from today's local midnight to tomorrow's; day 1 is the day before. So
            // "Yesterday Show" always lands in day 1, while "Morning & More" lands in whichever
            // day an hour ago falls.
            val from = LocalDate(now).minusDays(day).toDateTimeAtStartOfDay().millis
            val to = LocalDate(now).minusDays(day - 1).toDateTimeAtStartOfDay().millis
            assertEquals(ended.filter { it.second in from until to }.map { it.first },
                    Core.getCatchupByCategory(1, day).blockingFirst().map { it.title })
        }
    }

    @Test
    fun recordingsOverlapAndSurviveGuideReload() {
        mark("Now On")
        mark("Match")
        // Counts are of marked programmes that overlap the range: only Match overlaps the second
        // hour, none overlap the past range, and both overlap the next 90 minutes.
        assertEquals(1L, Core.countRecordingsAtSameTime(now + hour, now + 2 * hour))
        assertEquals(0L, Core.countRecordingsAtSameTime(now - 2 * hour, now - hour))
        assertEquals(2L, Core.countRecordingsAtSameTime(now, now + 90 * 60_000))
        // Reloading the same guide keeps the marks and leaves channel 11 with 4 programmes, so
        // marked entries are not duplicated.
        loadGuide()
        assertEquals(listOf("Now On", "Match"), Core.getRecordings().blockingFirst().map { it.title })
        assertEquals(4, Core.getStream(11)!!.programs.size)
        // A guide 3 hours later takes the old one's place: its 5 programmes and the 2 marked ones.
        loadGuide(3)
        assertEquals(7L, Realm.getDefaultInstance().use { it.where(Epg::class.java).count() })
    }

    @Test
    fun searchIsCaseInsensitiveAndNeedsText() {
        assertTrue(Core.searchStreams("").blockingFirst().isEmpty())
        assertEquals(listOf("alpha sport"), Core.searchStreams("ALPHA").blockingFirst().map { it.name })
        assertEquals(listOf("Movie A", "Movie B"), Core.searchMovies("movie").blockingFirst().map { it.name })
        assertEquals(listOf("Another Show", "The Show"), Core.searchSeries("show").blockingFirst().map { it.name })
    }

    @Test
    fun timeHelpers() {
        val noonUtc = DateTime(2024, 1, 15, 12, 0, DateTimeZone.UTC).millis
        assertEquals(noonUtc, "2024-01-15 12:00:00".parseDate("UTC"))
        // Berlin is UTC+1 in January, so the same wall-clock time is an hour earlier in UTC.
        assertEquals(noonUtc - hour, "2024-01-15 12:00:00".parseDate("Europe/Berlin"))
        val t = System.currentTimeMillis()
        // A time halfway between start and end gives 50 percent.
        assertEquals(50, calculateEpgProgress(t - hour, t + hour))
        assertEquals("01:02:03", 3_723_000L.toDuration())
        assertEquals("25:00:00", 90_000_000L.toDuration())
    }
}
