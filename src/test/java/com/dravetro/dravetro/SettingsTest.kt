/*
 * Drives each Settings dialog from Home as a user would, then checks that each choice is saved and
 * that other screens use it. dialog() opens one option and returns the newest dialog's view, and
 * click() presses its controls and then Save or Select. The guide's 24-hour header and the live
 * player's .m3u8 request show that the saved choices are used.
 */
package com.dravetro.dravetro

import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import com.brabetor.core.common.Utils
import com.dravetro.dravetro.activity.LivePlayerActivity
import com.dravetro.dravetro.utils.Prefs
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenTest() {

    /** Clicks a Settings option and gives the dialog's view. */
    private fun dialog(option: Int): View {
        // The idle lets the dialog that this click opens get attached before the fragment list is
        // searched.
        home.findViewById<View>(option).performClick(); idle()
        // The newest fragment comes last, so an earlier dialog still in the list is skipped;
        // view!! fails if the dialog has no view yet.
        return home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().view!!
    }

    /**
     * The clicks run in the order given, with no idle between them, so Save comes after the
     * options picked before it.
     */
    private fun View.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }

    @Test
    fun eachDialogSavesWhatIsPickedAndScreensReadIt() {
        sync()
        val app = RuntimeEnvironment.getApplication()
        show()
        home.findViewById<View>(R.id.btnSettings).performClick(); idle()
        dialog(R.id.btnStreamFormat).click(R.id.rbHls, R.id.btnSave)
        dialog(R.id.btnTimeFormat).click(R.id.rb24Hr, R.id.btnSave)
        dialog(R.id.btnEpgTimeLine).apply { findViewById<Spinner>(R.id.spnTimeshift).setSelection(5) }.click(R.id.btnSave)
        // Clicking a switch flips it, and the assertion below expects both to be off, so both
        // start on.
        dialog(R.id.btnAutomation).click(R.id.swPlaylist, R.id.swEpg, R.id.btnSave)
        val prefs = Prefs(app)
        // HLS is expected to be stored as "m3u8" and 24 Hr as 24, in the same order as the
        // getters.
        assertEquals(listOf("m3u8", 24, "2", false, false),
                listOf(prefs.getStreamFormat(), prefs.getTimeformat(), prefs.getEpgTimeshift(), prefs.getAutoSyncPlaylist(), prefs.getAutoSyncEpg()))

        File(tmp.root, "shows").mkdir()
        Utils.setRecordingPath(tmp.root.path)
        grantStorage()
        // The idle fills the folder list before its first row is taken; that row is the only
        // folder made above, "shows".
        dialog(R.id.btnSelectFolder).apply { idle(); findViewById<RecyclerView>(R.id.recyclerFiles).getChildAt(0).performClick() }.click(R.id.btnSelect)
        assertEquals(tmp.root.path + "/shows", Utils.getRecordingPath())

        val saved = PreferenceManager.getDefaultSharedPreferences(app).all
        dialog(R.id.btnParentalControl).click(R.id.btnClose)
        // The dialog is closed without saving, so the default preferences must be unchanged.
        assertEquals(saved, PreferenceManager.getDefaultSharedPreferences(app).all)

        openGuide()
        val f = DateTimeFormat.forPattern("HH:mm")
        // The header spans one hour on each side of now in HH:mm, so if now is 13:30 it reads
        // "12:30 - 14:30".
        assertEquals("${f.print(now - 3_600_000)} - ${f.print(now + 3_600_000)}", text(R.id.txtEpgTime))
        Robolectric.buildActivity(LivePlayerActivity::class.java, Intent().putExtra("stream", 11)).setup()
        idleUntil { requests.any { it.endsWith("/live/demo/demo/11.m3u8") } }
    }
}
