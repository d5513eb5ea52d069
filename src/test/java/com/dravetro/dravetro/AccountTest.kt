/*
 * A Robolectric test of the home screen's account flow on a large landscape screen, out of touch
 * mode. It checks three things. First, moving right along the top row with the remote reaches each
 * button in turn without shifting any of them. Second, the account dialog shows the synced user's
 * details. Third, logout finishes the home screen and clears the saved user and cached categories,
 * so a fresh MainActivity sends the user to LoginActivity.
 */
package com.dravetro.dravetro

import android.view.View
import android.widget.TextView
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.LoginActivity
import com.dravetro.dravetro.activity.MainActivity
import com.dravetro.dravetro.dialog.AccountFragment
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AccountTest : Fixture() {
    @Test
    @Config(qualifiers = "w960dp-h540dp")
    fun accountShowsLoginAndLogoutForgetsIt() {
        sync()
        // Out of touch mode, requestFocus and focusSearch behave as they do with a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Moving focus along the first row with the remote leaves each button where it was
        val row = listOf(R.id.btnLiveTv, R.id.btnMovies, R.id.btnSeries, R.id.btnEpg).map { home.findViewById<View>(it) }
        // Left edges are recorded first, so the later check catches any layout change caused by
        // focusing, such as a reordering of the row.
        val places = row.map { it.left }
        row[0].requestFocus()
        for (next in row.drop(1)) {
            assertSame(next, home.window.decorView.findFocus().focusSearch(View.FOCUS_RIGHT))
            next.requestFocus(); idle()
        }
        assertEquals(places, row.map { it.left })
        home.findViewById<View>(R.id.btnAccount).performClick()
        idleUntil { home.supportFragmentManager.fragments.any { it is AccountFragment } }
        val dialog = home.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single().view!!
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("demo", "Active", SimpleDateFormat("dd/MM/yyyy").format(Date(1893456000000)), "3"),
                listOf(text(R.id.txtUsername), text(R.id.txtStatus), text(R.id.txtExpiry), text(R.id.txtConnections)))

        dialog.findViewById<View>(R.id.btnLogout).performClick()
        assertTrue(home.isFinishing)
        assertEquals("", Utils.getUserInfo().username)
        assertTrue(Core.getLiveCategories(false, false).blockingFirst().isEmpty())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Cleared so that nextStartedActivity reports what MainActivity starts, not activities
        // started earlier in the test.
        app.clearNextStartedActivities()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
