/*
 * Top-level helpers for strings, time, error handling and Realm writes. Times are epoch
 * milliseconds, and server date strings are converted into the device zone.
 */
package com.brabetor.core.common

import android.util.Base64
import io.realm.Realm
import io.realm.RealmObject
import okhttp3.HttpUrl
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import java.util.concurrent.TimeUnit

fun String.fromBase64(): String {
    return String(Base64.decode(this, Base64.DEFAULT))
}

fun String.isValidUrl(): Boolean {
    return HttpUrl.parse(this) != null
}

fun now(): Long {
    return System.currentTimeMillis()
}

/**
 * Reads the text as wall-clock time in timeZone and returns that instant. For example, 12:00:00
 * read in UTC shows as 14:00 on a UTC+2 device. A bad pattern match or an unknown zone id throws.
 */
fun String.parseDate(timeZone: String): Long {
    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    return formatter.parseDateTime(this)
        .withZoneRetainFields(DateTimeZone.forID(timeZone))
        .withZone(DateTimeZone.getDefault()).millis
}

fun Long.formatToPattern(pattern: String): String {
    val formatter = DateTimeFormat.forPattern(pattern)
    return formatter.print(this)
}

// Same JVM signature as the extension above, so it needs its own JVM name.
@JvmName("formatTimeToPattern")
fun formatToPattern(time: Long, pattern: String) = time.formatToPattern(pattern)

/**
 * Returns tryBlock's result, or catchBlock's result after a throw, or null when it throws and no
 * catchBlock is given. Throwable is caught, so errors are caught too, and finalBlock runs in every
 * case.
 */
fun <T> tryWithCatch(
    tryBlock: () -> T,
    catchBlock: ((throwable: Throwable) -> T)? = null,
    finalBlock: (() -> Unit)? = null
): T? {
    var ret: T? = null
    try {
        ret = tryBlock()
    } catch (e: Throwable) {
        e.printStackTrace()
        catchBlock?.let {
            ret = it(e)
        }
    } finally {
        finalBlock?.invoke()
    }
    return ret
}

fun Long.toSeconds(): Long {
    return TimeUnit.MILLISECONDS.toSeconds(this)
}

/**
 * executeTransaction commits when updateBlock returns and cancels and rethrows if it throws. use
 * closes the Realm instance either way.
 */
fun <T : RealmObject> T.updateMe(updateBlock: (realm: Realm, obj: T) -> Unit) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction {
            updateBlock(it, this)
        }
    }
}

fun calculateEpgProgress(start: Long, end: Long): Int {
    // Share of the start-to-end span that has elapsed, as a percentage. For example, start 1000,
    // end 3000 and now 1500 give 25. The value is not clamped, so it goes below 0 before start and
    // above 100 after end.
    return (((System.currentTimeMillis() - start).toDouble() / (end - start)).toFloat() * 100).toInt()
}
