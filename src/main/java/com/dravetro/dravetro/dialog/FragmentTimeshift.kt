/*
 * Shows the EPG time shift as a spinner of the strings in `timeshift_array` and preselects the
 * saved value. Save stores the chosen string and closes; Close discards the choice.
 */
package com.dravetro.dravetro.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Prefs
import kotlinx.android.synthetic.main.fragment_timeshift.view.*

class FragmentTimeshift : BaseDialogFragment() {

    val prefs by lazy { Prefs(context) }
    val array by lazy { resources.getStringArray(R.array.timeshift_array) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_timeshift, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.spnTimeshift.adapter = ArrayAdapter(context, R.layout.spinner_item, com.platinum.platinumotto.R.id.txtTitle, array)

        val savedValue = prefs.getEpgTimeshift()
        // Is -1 when the saved string matches no array entry.
        val index = array.indexOf(savedValue)

        view.spnTimeshift.setSelection(index)

        view.btnClose.setOnClickListener {
            dismiss()
        }

        view.btnSave.setOnClickListener {
            // Stores the displayed string itself, so a later `indexOf` finds it again.
            prefs.setEpgTimeshift(view.spnTimeshift.selectedItem.toString())
            dismiss()
        }
    }
}
