/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), which no registry here
 * serves and whose native decoder could not run on this host. It renders nothing: prepareAsync opens
 * the data source (HTTP GET, or a local file) on a background thread and reports prepared on the main
 * looper, or an error when the answer is not 2xx or there is none; while playing, the position
 * follows SystemClock.uptimeMillis. The duration comes from an X-Content-Duration header (seconds),
 * else it is 0 (live).
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> options = new HashMap<>();
    private final Runnable end = this::onEnd;
    private String path;
    private boolean released;
    private boolean prepared, playing, looping;
    private long position, startedAt, duration;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnErrorListener onError;

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBufferingUpdate = l; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekComplete = l; }
    /**
     * These two listeners are dropped, so unlike ijkplayer, no size change and no buffering-start
     * or buffering-end info ever reaches the app.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { }
    public void setOnErrorListener(OnErrorListener l) { onError = l; }
    public void setOnInfoListener(OnInfoListener l) { }

    /**
     * The category is ignored, so the same name set in two categories keeps only the last value.
     */
    public void setOption(int category, String name, long value) { options.put(name, String.valueOf(value)); }
    public void setOption(int category, String name, String value) { options.put(name, value); }
    public void setDataSource(String path) { this.path = path; }
    public void setSurface(Surface surface) { }
    public void setLooping(boolean looping) { this.looping = looping; }
    public void setVolume(float left, float right) { }
    /**
     * This is always 0 here, where ijkplayer gives the decoded video's size once it is known.
     */
    public int getVideoWidth() { return 0; }
    public int getVideoHeight() { return 0; }
    public long getDuration() { return duration; }
    public boolean isPlaying() { return playing; }

    public long getCurrentPosition() {
        long p = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public void prepareAsync() {
        new Thread(() -> {
            int code;
            try {
                URLConnection c = new URL(path.contains("://") ? path : "file:" + path).openConnection();
                c.setConnectTimeout(10_000);
                c.setReadTimeout(10_000);
                if (options.containsKey("user_agent")) c.setRequestProperty("User-Agent", options.get("user_agent"));
                HttpURLConnection http = c instanceof HttpURLConnection ? (HttpURLConnection) c : null;
                if (http == null) c.getInputStream().close(); // a local file: opening it is the check
                code = http == null ? 200 : http.getResponseCode();
                duration = c.getHeaderFieldInt("X-Content-Duration", 0) * 1000L;
                if (http != null) http.disconnect();
            } catch (Exception e) {
                code = -1;
            }
            int status = code;
            // The error, buffering and prepared listeners, and later the seek and completion ones,
            // are called with no null check, unlike ijkplayer, which skips unset listeners; all
            // must be set before prepareAsync.
            main.post(() -> {
                if (released) return;
                if (status / 100 != 2) {
                    onError.onError(this, MEDIA_ERROR_UNKNOWN, status == -1 ? MEDIA_ERROR_IO : status);
                    return;
                }
                prepared = true;
                onBufferingUpdate.onBufferingUpdate(this, 100);
                onPrepared.onPrepared(this);
            });
        }).start();
    }

    public void start() {
        if (!prepared || playing) return;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        if (duration > 0) main.postDelayed(end, duration - position);
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        main.removeCallbacks(end);
    }

    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = msec;
        if (wasPlaying) start();
        main.post(() -> { if (!released) onSeekComplete.onSeekComplete(this); });
    }

    public void stop() {
        pause();
        prepared = false;
    }

    public void release() {
        stop();
        released = true;
    }

    private void onEnd() {
        pause();
        if (looping) {
            position = 0;
            start();
        } else onCompletion.onCompletion(this);
    }
}
