package com.dravetro.dravetro.dialog

import android.support.v4.app.DialogFragment
import android.view.View

open class BaseDialogFragment : DialogFragment() {

    // Support library 28's Fragment has no requireView(); TimeFormatFragment calls it.
    fun requireView(): View = view!!
}
