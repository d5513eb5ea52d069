package com.dravetro.dravetro.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * Support library 28's Fragment has no requireView(); the fragments here call it while their view
 * exists.
 */
internal fun Fragment.requireView(): View = view!!
