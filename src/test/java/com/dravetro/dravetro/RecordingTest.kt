/*
 * Drives recording from the TV guide. A long press on a programme schedules an android-job
 * RecordingJob. Its alarm is fired by hand, so the job starts RecordingService with the stream
 * URL, the path and the time left. The first test runs that service on an ffmpeg-made sample and
 * measures the result with ffprobe, so both tools must be on the PATH. The second covers refusals:
 * overlapping recordings, ended programmes, and jobs with no path or no time left.
 */
package com.dravetro.dravetro

import android.app.AlarmManager
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.updateMe
import com.brabetor.core.data.Epg
import com.dravetro.dravetro.recording.RecordingJob
import com.dravetro.dravetro.recording.RecordingService
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.evernote.android.job.v14.PlatformAlarmServiceExact
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest : ScreenTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val jobs get() = JobManager.instance()

    /** android-job keeps one JobManager a process: a new one for this test's App, made by its start. */
    @Before
    fun newJobManager() {
        JobManager::class.java.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(jobs)
        (app as App).onCreate()
    }

    /**
     * Sets the recording folder and grants storage in openGuide's prepare hook, which runs after
     * sync and guide load but before EpgActivity is built.
     */
    private fun open(prepare: () -> Unit = {}) = openGuide {
        Utils.setRecordingPath(tmp.root.path + "/rec")
        grantStorage()
        prepare()
    }

    /**
     * Moves focus with the keys, then long-presses centre on the guide. The result is read from
     * the latest toast, so each call returns the toast its own press caused.
     */
    private fun longPress(vararg moves: Int): String {
        key(*moves)
        guide.onKeyLongPress(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        return ShadowToast.getTextOfLatestToast()
    }

    /** Fires android-job's alarms and runs the services they start, as the device does at the start time. */
    private fun runJobs(count: Int) {
        // Sends every scheduled alarm's operation. The job service starts this queues are then
        // built and started one by one until none are left.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach { it.operation!!.send() }
        idle()
        generateSequence { shadowOf(app).nextStartedService }.forEach { Robolectric.buildService(PlatformAlarmServiceExact::class.java, it).create().startCommand(0, 1) }
        // Jobs run off the main thread, so this waits until count RecordingJob jobs report
        // finished.
        idleUntil { jobs.getAllJobsForTag(RecordingJob.TAG).count { it.isFinished } == count }
    }

    @Test
    fun longPressOnFutureProgrammeRecordsItWhenItStarts() {
        open()
        // One move right from the focused programme reaches Later, which has not started yet.
        assertEquals("This program is set to record", longPress(KEYCODE_DPAD_RIGHT))
        val later = Core.getRecordings().blockingFirst().single()
        assertEquals(listOf("Later", tmp.root.path + "/rec"), listOf(later.title, File(later.recordingPath!!).parent))
        assertEquals(1, jobs.getAllJobRequestsForTag(RecordingJob.TAG).size)
        runJobs(1)
        val rec = shadowOf(app).nextStartedService
        assertEquals(listOf(RecordingService::class.java.name, "http://127.0.0.1:${server.port}/live/demo/demo/11.ts", later.recordingPath),
                listOf(rec.component!!.className, rec.getStringExtra("url"), rec.getStringExtra("recordingPath")))
        // The duration extra is the time left until Later ends, in ms. It is compared in seconds
        // within 10 s to allow for the time the test takes.
        assertEquals((later.stopTimestamp - System.currentTimeMillis()) / 1000.0, rec.getLongExtra("duration", 0) / 1000.0, 10.0)

        // ffmpeg records for the duration asked: 1000 ms of a 3 s sample (a file for the stream) make a 1 s file.
        val ts = tmp.newFile("in.ts").path
        // Writes a 3 s, 32x32 lavfi test pattern to in.ts.
        ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=32x32", "-t", "3", ts).start().waitFor()
        // Reuses the intent the job sent, with url pointed at that file and duration cut to 1000
        // ms.
        val service = Robolectric.buildService(RecordingService::class.java, rec.putExtra("url", ts).putExtra("duration", 1000L)).create().startCommand(0, 1).get()
        idleUntil { shadowOf(service).isStoppedBySelf }
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", later.recordingPath).start()
        // ffprobe prints the file's duration in seconds; it must be 1.0 within 0.2.
        assertEquals(1.0, probe.inputStream.reader().readText().toDouble(), 0.2)
    }

    @Test
    fun overlapsPastProgrammesAndJobsWithoutPathOrTimeLeftAreRefused() {
        open {
            Utils.saveUserInfo(Utils.getUserInfo().apply { maxConnections = 2 })
            // Gives Later a title with a slash, so the file name built from the title can be
            // checked.
            Realm.getDefaultInstance().use { it.where(Epg::class.java).equalTo("title", "Later").findFirst()!!.updateMe { _, e -> e.title = "Later 1/2" } }
        }
        assertEquals("This program is set to record", longPress(KEYCODE_DPAD_RIGHT))
        // A slash in the title does not make a subfolder.
        assertEquals(tmp.root.path + "/rec", File(Core.getRecordings().blockingFirst().single().recordingPath!!).parent)
        // The programme reached by moving down overlaps the one already set and is refused with
        // the limit message.
        assertEquals("You can not record more than 1 at the same time", longPress(KEYCODE_DPAD_DOWN))
        // Up and two lefts reach a programme that has ended, which cannot be recorded.
        assertEquals("This program can not be recorded", longPress(KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT))

        // Clears every job so that only the two built by hand below run.
        jobs.cancelAll()
        // Builds a job with the extras RecordingJob reads (stream, program, an optional path and
        // end), set to run exactly 60 s on.
        fun job(path: String?, end: Long) = JobRequest.Builder(RecordingJob.TAG).setExact(60_000).setExtras(PersistableBundleCompat().apply {
            putInt("stream", 11); putString("program", "p"); path?.let { putString("path", it) }; putLong("end", end)
        }).build().schedule()
        // One job has no path and the other ended a millisecond ago; both finish without starting
        // any service.
        job(null, now + 3_600_000)
        job(tmp.root.path + "/x.mp4", now - 1)
        runJobs(2)
        assertNull(shadowOf(app).nextStartedService)
        // A programme that has started by the time it is scheduled is recorded at once.
        mark("Now On")
        RecordingJob.schedule(Core.getRecordings().blockingFirst().first { it.title == "Now On" })
        assertEquals(1L, jobs.getAllJobRequestsForTag(RecordingJob.TAG).single().startMs)
    }
}
