// Stand-in for nl.bravobit:android-ffmpeg's FFcommandExecuteResponseHandler (not served here).
package nl.bravobit.ffmpeg

interface FFcommandExecuteResponseHandler {
    fun onStart()
    fun onProgress(message: String?)
    fun onSuccess(message: String?)
    fun onFailure(message: String?)
    fun onFinish()
}
