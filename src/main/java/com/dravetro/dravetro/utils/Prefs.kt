/*
 * Reads and writes user settings in the default SharedPreferences for the given context: stream
 * format, EPG timeshift, time format, EPG channel filter, auto-sync flags and the parental PIN and
 * lock. Every getter falls back to a fixed default both when the key was never stored and when
 * pref is null. Setters use commit, so each write is done synchronously, and its boolean result is
 * dropped.
 */
package com.dravetro.dravetro.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The context may be null; pref is built from it once, and every access to pref is null-safe.
 */
class Prefs(val context: Context?) {
    var pref: SharedPreferences? =
            PreferenceManager.getDefaultSharedPreferences(context)

    fun getStreamFormat(): String {
        return pref?.getString("stream_format", "ts") ?: "ts"
    }

    fun setStreamFormat(f: String) {
        pref?.edit()?.putString("stream_format", f)?.commit()
    }

    /**
     * The timeshift is stored as a String, not a number, so callers must parse it themselves.
     */
    fun getEpgTimeshift(): String {
        return pref?.getString("epg_timeshift", "0") ?: "0"
    }

    fun setEpgTimeshift(f: String) {
        pref?.edit()?.putString("epg_timeshift", f)?.commit()
    }

    fun setTimeformat(f: Int) {
        pref?.edit()?.putInt("time_format", f)?.commit()
    }

    fun getTimeformat(): Int {
        // Default is 12 when nothing has been stored.
        return pref?.getInt("time_format", 12) ?: 12
    }

    fun setShowAllChannelsInEpg(f: Boolean) {
        pref?.edit()?.putBoolean("show_all_channels", f)?.commit()
    }

    fun getShowAllChannelsInEpg(): Boolean {
        return pref?.getBoolean("show_all_channels", false) ?: false
    }

    fun setAutoSyncPlaylist(f: Boolean) {
        pref?.edit()?.putBoolean("auto_sync_playlist", f)?.commit()
    }

    fun getAutoSyncPlaylist(): Boolean {
        // Auto sync of the playlist is on by default, unlike show_all_channels, which defaults to
        // false.
        return pref?.getBoolean("auto_sync_playlist", true) ?: true
    }

    fun setAutoSyncEpg(f: Boolean) {
        pref?.edit()?.putBoolean("auto_sync_epg", f)?.commit()
    }

    fun getAutoSyncEpg(): Boolean {
        return pref?.getBoolean("auto_sync_epg", true) ?: true
    }
    fun setParentalPassword(f: String) {
        pref?.edit()?.putString("parental_pin", f)?.commit()
    }

    /**
     * Compares the stored PIN to f, ignoring case; "0000" is used when no PIN has been set.
     */
    fun isValidParentalPassword(f: String): Boolean {
        val pin = pref?.getString("parental_pin", "0000")
        // If pref is null, pin is null and the nullable equals returns false for any non-null f.
        return pin.equals(f, true)
    }
    fun setParentalLock(f: Boolean) {
        pref?.edit()?.putBoolean("parental_lock", f)?.commit()
    }
    fun isParentalLockActivated(): Boolean {
        return pref?.getBoolean("parental_lock", false) ?: false
    }
}
