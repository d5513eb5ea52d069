/*
 * Sets up the application. A job creator is registered that builds a RecordingJob only for
 * RecordingJob.TAG and returns null for any other tag. Then, on Android O and above, the
 * low-importance "recording" notification channel is created.
 */
package com.dravetro.dravetro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.brabetor.core.CoreApp
import com.dravetro.dravetro.recording.RecordingJob
import com.evernote.android.job.JobManager

class App : CoreApp() {

    override fun onCreate() {
        super.onCreate()

        JobManager.create(this).addJobCreator { tag -> if (tag == RecordingJob.TAG) RecordingJob() else null }

        // RecordingService's foreground notification posts to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(NotificationChannel("recording", "Recording", NotificationManager.IMPORTANCE_LOW))
        }
    }
}
