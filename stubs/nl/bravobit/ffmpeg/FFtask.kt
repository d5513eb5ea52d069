// Stand-in for nl.bravobit:android-ffmpeg's FFtask (not served here): one running ffmpeg process.
package nl.bravobit.ffmpeg

class FFtask(private val process: Process) {

    /** Asks ffmpeg to stop the way a terminal user does: a "q" on its input. */
    fun sendQuitSignal() {
        runCatching { process.outputStream.apply { write('q'.code); flush() } }
    }
}
