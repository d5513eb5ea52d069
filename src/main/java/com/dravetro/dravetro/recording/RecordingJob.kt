/*
 * Schedules a background job for each EPG programme and, when the job runs, starts
 * RecordingService to record that programme's live stream. schedule stores the stream id,
 * programme id, output path and stop time as job extras and asks for an exact run at the
 * programme's start. onRunJob reads the same keys back, builds the stream URL from the stored user
 * and server info, and passes the URL, path and remaining time to the service.
 */
package com.dravetro.dravetro.recording

import android.os.Environment
import android.support.v4.content.ContextCompat
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.brabetor.core.common.Utils
import com.brabetor.core.common.now
import com.brabetor.core.data.Epg
import android.content.Intent
import java.util.concurrent.TimeUnit

class RecordingJob : Job() {

    /**
     * Fails without starting anything when an extra is missing (it reads back as -1 or empty) or
     * when the programme has already ended.
     */
    override fun onRunJob(params: Params): Result {
        val streamId = params.extras.getInt("stream", -1)
        val programId = params.extras.getString("program", "")
        val recordingPath = params.extras.getString("path", "")
        val end = params.extras.getLong("end", -1)
        // This is the remaining time: an end of 10:00 with now at 09:40 gives 20 minutes in
        // now()'s units, and that becomes the recording duration.
        val time = end - now()

        val userInfo = Utils.getUserInfo()
        val serverInfo = Utils.getServerInfo()
        val url = "http://${serverInfo.url}:${serverInfo.port}/live/${userInfo.username}/${userInfo.password}/${streamId}.ts"
        if (streamId > -1 && programId.isNotEmpty() && recordingPath.isNotEmpty() && time > 0) {
            val intent = Intent(context, RecordingService::class.java)
            intent.putExtra("recordingPath", recordingPath)
            intent.putExtra("url", url)
            intent.putExtra("duration", time)
            intent.action = "record"
            ContextCompat.startForegroundService(context, intent)
            // Success means only that the service start was requested, not that the recording has
            // finished.
            return Result.SUCCESS
        }
        return Result.FAILURE
    }

    companion object {
        fun schedule(epgEvent: Epg) {
            if (epgEvent.channel == null || epgEvent.recordingPath == null) {
                return
            }
            // These keys must match the ones read in onRunJob.
            val extras = PersistableBundleCompat()
            extras.putInt("stream", epgEvent.channel!!.streamId)
            extras.putString("program", epgEvent.id)
            extras.putString("path", epgEvent.recordingPath)
            extras.putLong("end", epgEvent.stopTimestamp)

            // A programme that has started by now is recorded at once, for what is left of it.
            val time = Math.max(epgEvent.startTimestamp - now(), 1L)
            JobRequest.Builder(TAG)
                    .setExact(time)
                    .setExtras(extras)
                    .build()
                    .schedule()
        }

        /**
         * Runs a job at once that records a fixed stream for five minutes.
         */
        fun testSchedule() {
            val extras = PersistableBundleCompat()
            extras.putInt("stream", 4065)
            extras.putString("program", "test")
            extras.putLong("end", now() + TimeUnit.MINUTES.toMillis(5))
            extras.putString("path", "${Environment.getExternalStorageDirectory().path}/LTRecordings/BBC|Test|10AM-12PM.mp4")
            JobRequest.Builder(TAG)
                    .startNow()
                    .setExtras(extras)
                    .build()
                    .schedule()
        }

        const val TAG = "recording-job"
    }
}
