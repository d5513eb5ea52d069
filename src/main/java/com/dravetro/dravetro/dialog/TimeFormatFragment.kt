/*
 * Shows a dialog for choosing between 12-hour and 24-hour time and stores the choice through
 * Prefs. When the view is created, the radio group is set from the stored value. Save writes the
 * checked option and then dismisses; Close dismisses without writing anything.
 */
package com.dravetro.dravetro.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Prefs

class TimeFormatFragment: BaseDialogFragment() {
    private val prefs: Prefs by lazy { Prefs(context) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_time_format, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a stored 12 or 24 preselects a button; any other value leaves the group with
        // nothing checked.
        when(prefs.getTimeformat()){
            12 -> requireView().findViewById<RadioGroup>(R.id.rgpTimeFormat).check(R.id.rb12Hr)
            24 -> requireView().findViewById<RadioGroup>(R.id.rgpTimeFormat).check(R.id.rb24Hr)
        }
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Any selection other than the 24-hour button is saved as 12, including no selection
            // at all (id -1).
            prefs.setTimeformat(when(requireView().findViewById<RadioGroup>(R.id.rgpTimeFormat).checkedRadioButtonId) {
                R.id.rb24Hr -> 24
                else -> 12
            })
            dismiss()
        }

        requireView().findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
    }
}
