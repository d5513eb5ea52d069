/*
 * Walks the movie and series screens of Home as a user would: a card opens details, and details
 * lead to favourites, playback and, for a series, an episode list filtered by season. Each test
 * opens a section with open(). It then looks up views in the fragment that fills R.id.content and
 * idles the main looper after each click. backFromSettings checks that a screen reloads after
 * leaving Settings, with and without a recreate. play() builds the VodPlayerActivity that the app
 * asked for and waits for its stream request.
 */
package com.dravetro.dravetro

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.brabetor.core.data.Category
import com.brabetor.core.data.Episode
import com.brabetor.core.data.Season
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.VodPlayerActivity
import com.dravetro.dravetro.fragments.EpisodesFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VodTest : Fixture() {

    /**
     * Both are set by open(), which every test calls first; the controller lets backFromSettings
     * recreate that same activity.
     */
    private lateinit var home: HomeActivity
    private lateinit var controller: ActivityController<HomeActivity>

    private fun open(button: Int) {
        sync()
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = controller.get()
        home.findViewById<View>(button).performClick()
        idle()
    }

    /**
     * Looks in whatever fragment fills R.id.content now, so after navigating, the same id finds
     * the new screen's view; it fails when there is no fragment or view.
     */
    private fun <V : View> view(id: Int) = home.supportFragmentManager.findFragmentById(R.id.content)!!.view!!.findViewById<V>(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }
    private fun title() = home.findViewById<TextView>(R.id.txtTitle).text.toString()

    /** Opens Settings over the screen and goes Back; with [recreate], the system recreates Home (a rotation) in between. */
    private fun backFromSettings(recreate: Boolean) {
        home.findViewById<View>(R.id.btnSettings).performClick()
        idle()
        // recreate() gives a new HomeActivity, so home is reassigned; otherwise later lookups
        // would go to the destroyed one.
        if (recreate) home = controller.recreate().get().also { idle() }
        home.onBackPressed()
        idle()
    }
    private fun clickCard(position: Int) {
        // The holder is null for a position that is not laid out, and the !! turns that into a
        // failure.
        view<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Starts the player the app asked for and waits for its request. */
    private fun play(path: String): Intent {
        // Robolectric records started activities instead of launching them, so the next recorded
        // intent is taken and built here.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(VodPlayerActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(VodPlayerActivity::class.java, intent).setup()
        idleUntil { requests.any { it.endsWith(path) } }
        return intent
    }

    @Test
    fun moviesSortOpenDetailsToggleFavouriteAndPlay() {
        open(R.id.btnMovies)
        assertEquals("Action", (view<Spinner>(R.id.spnCategories).selectedItem as Category).categoryName)
        view<Spinner>(R.id.spnSort).setSelection(1)
        idle()
        assertEquals(2, view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        clickCard(1)
        assertEquals("Movie B | Info", home.findViewById<TextView>(R.id.txtTitle).text)
        // The director appears only after the details load, hence the wait.
        idleUntil { text(R.id.txtDirector) == "Jane Doe" }
        assertEquals("01:40:00", text(R.id.txtDuration))
        // Back from Settings makes the details' view anew, and they load again, also after a rotation.
        backFromSettings(recreate = false)
        idleUntil { text(R.id.txtDirector) == "Jane Doe" }
        backFromSettings(recreate = true)
        assertEquals("Movie B | Info", title())
        idleUntil { text(R.id.txtDirector) == "Jane Doe" }
        click(R.id.btnAddToFavorites)
        assertEquals("Remove Favorite", text(R.id.btnAddToFavorites))
        click(R.id.btnPlay)
        // Movie 21 is expected to be fetched as 21.mkv, and the same id travels in the "stream"
        // extra below.
        val intent = play("/movie/demo/demo/21.mkv")
        assertEquals(VodPlayerActivity.TYPE_MOVIE, intent.getIntExtra("type", -1))
        assertEquals(21, intent.getIntExtra("stream", -1))
    }

    @Test
    fun seriesDetailsFavouriteSeasonFilterAndEpisodePlay() {
        open(R.id.btnSeries)
        clickCard(0)
        assertEquals("Dan", text(R.id.txtDirector))
        click(R.id.btnAddToFavorites)
        assertEquals("Remove Favorite", text(R.id.btnAddToFavorites))
        click(R.id.btnEpisodes)
        val seasons = view<Spinner>(R.id.spnSeasons)
        val episodes = view<RecyclerView>(R.id.recyclerView)
        idleUntil { episodes.adapter!!.itemCount == 3 }
        assertEquals(listOf("All", "Season 1", "Season 2"), (0 until seasons.count).map { (seasons.getItemAtPosition(it) as Season).name })
        // Position 2 is Season 2 with 1 episode and position 1 is Season 1 with 2, which together
        // make the 3 shown under "All".
        seasons.setSelection(2)
        idle()
        assertEquals(1, episodes.adapter!!.itemCount)
        seasons.setSelection(1)
        idle()
        assertEquals(2, episodes.adapter!!.itemCount)
        // Card 0 under Season 1 is expected to be episode 3101.
        clickCard(0)
        val intent = play("/series/demo/demo/3101.mp4")
        assertEquals(VodPlayerActivity.TYPE_SERIES, intent.getIntExtra("type", -1))
        assertEquals("3101", (intent.getSerializableExtra("episode") as Episode).id)
        // The card's own episode keeps its poster for the next bind.
        val fragment = home.supportFragmentManager.findFragmentById(R.id.content)!!
        @Suppress("UNCHECKED_CAST")
        val cached = EpisodesFragment::class.java.getDeclaredField("episodes").apply { isAccessible = true }.get(fragment) as List<Episode>
        assertEquals("e1.jpg", cached.first().info?.movieImage)
        // After a rotation, Back brings the same series' episodes, then its details.
        backFromSettings(recreate = true)
        assertEquals("The Show | Episodes", title())
        // After the recreate all 3 episodes show, not the 2 of the Season 1 filter picked earlier.
        idleUntil { view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 3 }
        home.onBackPressed()
        idle()
        assertEquals(listOf("The Show | Info", "Dan"), listOf(title(), text(R.id.txtDirector)))
    }
}
