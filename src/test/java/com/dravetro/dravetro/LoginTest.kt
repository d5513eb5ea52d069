/*
 * Exercises the login flow against the mock server. A good account leaves the login screen for
 * Home and is saved. Rejected inputs keep the user on the login screen with a toast. The launch
 * activity routes by whether a saved login still works. For any password other than demo, the
 * fixture's dispatcher answers auth 0.
 */
package com.dravetro.dravetro

import android.widget.EditText
import com.brabetor.core.common.Utils
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.LoginActivity
import com.dravetro.dravetro.activity.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : Fixture() {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Lazy, so the activity is built inside the test after the fixture's Before has started the
     * server, and then reused by every submit in that test.
     */
    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun submit(server: String, password: String) {
        login.findViewById<EditText>(R.id.etServer).setText(server)
        login.findViewById<EditText>(R.id.etUsername).setText("demo")
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        idle()
    }

    @Test
    fun goodAccountOpensHomeAndIsSaved() {
        submit(serverUrl, "demo")
        // The login answer arrives off the main thread, so the loop waits for the activity to
        // finish before reading which activity it started.
        idleUntil { login.isFinishing }
        assertEquals(HomeActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertEquals("demo", Utils.getUserInfo().username)
        assertEquals(serverUrl, Utils.getServer())
    }

    @Test
    fun rejectedInputsStayOnLogin() {
        submit("", "demo")
        submit("not a url", "demo")
        // An empty server and text that is not a URL are each refused with a toast before any
        // request is sent.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(requests.isEmpty())
        submit(serverUrl, "wrong")
        // A wrong password does reach the server, which answers auth 0. The app shows Login
        // Failed, starts nothing and saves no username.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Login Failed" }
        assertNull(app.nextStartedActivity)
        assertEquals("", Utils.getUserInfo().username)
    }

    @Test
    fun mainActivityOpensHomeOnlyWithSavedLogin() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without a saved login, the choice is made at once, with no waiting.
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component!!.className)
        login()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var next: android.content.Intent? = null
        // Polled because MainActivity checks the saved login before choosing. The intent is kept
        // in next because reading nextStartedActivity takes it off Robolectric's queue.
        idleUntil { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        // With the server down, the saved login leads to the login screen.
        server.shutdown()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { app.nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
    }
}
