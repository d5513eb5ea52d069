package com.dravetro.dravetro

import android.view.View
import android.widget.TextView
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.LoginActivity
import com.dravetro.dravetro.activity.MainActivity
import com.dravetro.dravetro.dialog.AccountFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AccountTest : Fixture() {
    @Test
    fun accountShowsLoginAndLogoutForgetsIt() {
        sync()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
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
        app.clearNextStartedActivities()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
