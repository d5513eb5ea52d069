/*
 * Records one stream URL to a file by running ffmpeg with a time limit, and serves as its own
 * ffmpeg response handler. startRecording launches the command. onStart and onFinish keep
 * isRecording current, and onFinish calls onFinishListener so the owner can drop this recorder.
 */
package com.dravetro.dravetro.recording

import android.content.Context
import com.brabetor.core.common.toSeconds
import java.io.File
import nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler
import nl.bravobit.ffmpeg.FFmpeg
import nl.bravobit.ffmpeg.FFtask

class StreamRecorder(val context: Context,
                     val url: String,
                     val recordingPath: String,
                     val duration: Long) : FFcommandExecuteResponseHandler {

    private var fftask: FFtask? = null

    var isRecording = false
        private set

    var onFinishListener: ((StreamRecorder) -> Unit)? = null

    override fun onFinish() {
        isRecording = false
        onFinishListener?.invoke(this)
        android.util.Log.d("StreamRecorder", "onFinish Finished")
    }

    override fun onSuccess(message: String?) {
        android.util.Log.d("StreamRecorder", "onSuccess $message")
    }

    override fun onFailure(message: String?) {
        android.util.Log.d("StreamRecorder", "onFailure $message")
    }

    override fun onProgress(message: String?) {
        android.util.Log.d("StreamRecorder", "onProgress $message")
    }

    override fun onStart() {
        isRecording = true
        android.util.Log.d("StreamRecorder", "onStart Started")
    }

    private val ffmpeg by lazy {
        FFmpeg.getInstance(context)
    }

    /**
     * Replaces any existing file with a new empty one. Returns false if the file cannot be created
     * or if ffmpeg is unsupported.
     */
    fun startRecording(): Boolean {
        val file = File(recordingPath)
        if (file.exists()) {
            file.delete()
        }
        if (file.createNewFile()) {
            if (!ffmpeg.isSupported) {
                return false
            }
            // -y overwrites the just-created file, -i names the input stream, and -t limits the
            // output to the duration.
            val cmd = arrayOf("-y", "-i", url, "-t", duration.toSeconds().toString(), recordingPath)
            fftask = ffmpeg.execute(cmd, this)
            isRecording = true
        }
        return isRecording
    }

    /**
     * Asks the running ffmpeg task to quit, and does nothing if no task was started.
     */
    fun stopRecording() {
        fftask?.sendQuitSignal()
    }
}
