package com.brabetor.core.common

import android.content.Context
import android.content.SharedPreferences
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.UserInfo
import com.google.gson.Gson

/**
 * The saved login, recording folder and update times, in SharedPreferences. init must run first
 * (CoreApp does it).
 */
object Utils {
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("core", Context.MODE_PRIVATE)
    }

    /**
     * The server URL the user logged in with; "" when none is saved.
     */
    fun getServer(): String = prefs.getString("server", "") ?: ""

    fun setServer(url: String) = prefs.edit().putString("server", url).apply()

    /**
     * Empty fields when nothing is saved.
     */
    fun getUserInfo(): UserInfo = gson.fromJson(prefs.getString("user_info", null), UserInfo::class.java) ?: UserInfo()

    fun saveUserInfo(userInfo: UserInfo) = prefs.edit().putString("user_info", gson.toJson(userInfo)).apply()

    fun getServerInfo(): ServerInfo = gson.fromJson(prefs.getString("server_info", null), ServerInfo::class.java) ?: ServerInfo()

    fun saveServerInfo(serverInfo: ServerInfo) = prefs.edit().putString("server_info", gson.toJson(serverInfo)).apply()

    fun getRecordingPath(): String? = prefs.getString("recording_path", null)

    fun setRecordingPath(path: String?) = prefs.edit().putString("recording_path", path).apply()

    fun getPlaylistUpdateTime() = prefs.getLong("playlist_update_time", 0)

    fun savePlaylistUpdateTime(time: Long) = prefs.edit().putLong("playlist_update_time", time).apply()

    /**
     * When the guide was last loaded.
     */
    fun getUpdateTime() = prefs.getLong("update_time", 0)

    fun saveUpdateTime(time: Long) = prefs.edit().putLong("update_time", time).apply()
}
