// Stand-in for nl.bravobit:android-ffmpeg's FFmpeg (not served here): runs the system's ffmpeg
// binary in the background and reports to the handler on the main looper.
package nl.bravobit.ffmpeg

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread

object FFmpeg {

    fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context) = this

    val isSupported: Boolean
        get() = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, "ffmpeg").canExecute() }

    fun execute(cmd: Array<String>, handler: FFcommandExecuteResponseHandler): FFtask {
        val main = Handler(Looper.getMainLooper())
        val process = ProcessBuilder(listOf("ffmpeg") + cmd).redirectErrorStream(true).start()
        main.post { handler.onStart() }
        thread(isDaemon = true) {
            var last: String? = null
            process.inputStream.bufferedReader().forEachLine { line -> last = line; main.post { handler.onProgress(line) } }
            val ok = process.waitFor() == 0
            main.post {
                if (ok) handler.onSuccess(last) else handler.onFailure(last)
                handler.onFinish()
            }
        }
        return FFtask(process)
    }
}
