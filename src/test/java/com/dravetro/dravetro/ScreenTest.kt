package com.dravetro.dravetro

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.dravetro.dravetro.activity.EpgActivity
import com.dravetro.dravetro.activity.HomeActivity
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Screens as a user reaches them: the TV guide after a sync and a guide load, and Home's content. */
abstract class ScreenTest : Fixture() {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var guide: EpgActivity
    lateinit var home: HomeActivity

    /** Opens the guide out of touch mode, as on a TV: the grid has focus and takes the keys. */
    fun openGuide(prepare: () -> Unit = {}) {
        sync(); loadGuide(); prepare()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        guide = Robolectric.buildActivity(EpgActivity::class.java).setup().get()
    }

    /** Presses and releases each key, sent to the focused view first; gives whether the guide took each press. */
    fun key(vararg codes: Int) = codes.map { guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)).also { _ -> guide.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it)) } }

    fun text(id: Int) = guide.findViewById<TextView>(id).text.toString()

    /** Opens Home (once) and puts [fragment] into its content, as Home's buttons do. */
    fun show(fragment: Fragment? = null) {
        if (!::home.isInitialized) home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        fragment?.let { home.supportFragmentManager.beginTransaction().replace(R.id.content, it).commitNow() }
        idle()
    }

    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    fun rows() = home.findViewById<RecyclerView>(R.id.recyclerView).run { (0 until childCount).map { getChildAt(it) } }

    fun titles(id: Int = R.id.txtSubtitle) = rows().map { it.findViewById<TextView>(id).text.toString() }

    /** The activity last started: its class and the extras asked for. */
    fun started(vararg extras: String) = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            .run { listOf(component!!.className) + extras.map { getExtras()!!.get(it) } }
}
