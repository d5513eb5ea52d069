/*
 * Foreground service that runs any number of StreamRecorder tasks side by side. Each "record"
 * intent starts one recorder. That recorder's finish listener drops it from currentTasks and stops
 * the service once the list is empty. A "stop" intent, sent from the notification's STOP action,
 * or onDestroy asks every running recorder to quit.
 */
package com.dravetro.dravetro.recording

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.dravetro.dravetro.R

class RecordingService : Service() {

    private var isForeground = false
    private val ACTION_STOP = "stop"
    private val ACTION_RECORD = "record"
    private val listener = { streamRecorder: StreamRecorder ->
        currentTasks.remove(streamRecorder)
        if (currentTasks.isEmpty()) {
            stopForeground(true)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private val currentTasks = arrayListOf<StreamRecorder>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { data ->
            if (data.action == ACTION_STOP) {
                currentTasks.forEach {
                    it.stopRecording()
                }
                stopForeground(true)
                stopSelf()
            } else if (data.action == ACTION_RECORD) {
                val recordingPath = data.getStringExtra("recordingPath")
                val url = data.getStringExtra("url")
                // A missing duration reads as 0.
                val time = data.getLongExtra("duration", 0)
                // A recording that could not start is not kept, as it would never finish.
                StreamRecorder(this, url, recordingPath, time).takeIf { it.startRecording() }?.also { task ->
                    task.onFinishListener = listener
                    currentTasks.add(task)
                }
            }

        }
        // startForeground must run after ContextCompat.startForegroundService even when no
        // recording started, or Android raises an error. The flag keeps later intents from posting
        // the notification again.
        if (!isForeground) {
            isForeground = true
            startForegroundService()
        }
        // With nothing recording (none started, or a sticky restart without an intent) it stops.
        if (currentTasks.isEmpty()) {
            stopForeground(true)
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startForegroundService() {
        val stopIntent = Intent(this, RecordingService::class.java)
        stopIntent.action = ACTION_STOP
        // This pending intent comes back to this service with the stop action, which
        // onStartCommand handles.
        val stopIntentPending = PendingIntent.getService(this, 100, stopIntent, 0)
        val notification = NotificationCompat.Builder(this, "recording")
        notification.setContentText("Recording...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction(NotificationCompat.Action.Builder(android.R.drawable.ic_media_pause, "STOP", stopIntentPending).build())
                .setOngoing(true)


        startForeground(1, notification.build())
    }

    override fun onDestroy() {
        // Stops every recorder still running, however the service comes to be destroyed.
        currentTasks.forEach {
            it.stopRecording()
        }
        super.onDestroy()
    }
}
