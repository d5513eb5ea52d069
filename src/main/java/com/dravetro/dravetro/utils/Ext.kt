/*
 * View, file and time helpers used across the app: chainable visibility setters, a file check, a
 * millisecond-to-clock formatter and a focus scaling lambda.
 */
package com.dravetro.dravetro.utils

import android.view.View
import java.io.File
import java.util.concurrent.TimeUnit

val yes = true
val no = false

/**
 * apply returns the same view, so calls can be chained, e.g. view.visible().requestFocus().
 */
fun View.visible() = this.apply { visibility = View.VISIBLE }
fun View.gone() = this.apply { visibility = View.GONE }
fun View.invisible() = this.apply { visibility = View.INVISIBLE }
fun View.isVisible() = this.visibility == View.VISIBLE

/**
 * Any exception from building or checking the File is caught and treated as false.
 */
fun String.isValidFile(): Boolean {

    return runCatching {
        val file = File(this)
        file.exists() && file.isFile
    }.getOrElse { false }
}

/**
 * Hours are not wrapped at 24. Minutes and seconds are the remainders after whole hours and
 * minutes: 3723000 ms gives 1 h, 62 - 60 = 2 min and 3723 - 3720 = 3 s, so "01:02:03".
 */
fun Long.toDuration(): String = String.format(
        "%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(this),
        TimeUnit.MILLISECONDS.toMinutes(this) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(this)),
        TimeUnit.MILLISECONDS.toSeconds(this) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this))
)

// Enlarges a focused view to the given scale and restores it when focus is lost.
val scaler: (View, Boolean, Float) -> Unit = { view: View, hasFocus: Boolean, scale: Float ->
    if (hasFocus) {
        // Raises the view above its siblings so the enlarged copy is not hidden behind neighbours.
        view.bringToFront()
        view.animate().scaleX(scale).scaleY(scale).start()
    } else {
        view.animate().scaleX(1.0f).scaleY(1.0f).start()
    }
}
