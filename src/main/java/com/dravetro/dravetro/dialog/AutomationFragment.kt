/*
 * A dialog with two switches for automatic playlist and EPG sync. The switches start from Prefs,
 * and their values are written back only on Save; Close dismisses without saving.
 */
package com.dravetro.dravetro.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Prefs
import kotlinx.android.synthetic.main.fragment_automation.view.*

class AutomationFragment : BaseDialogFragment() {

    // Created on first use, after the fragment is attached, because it needs the context.
    private val prefs: Prefs by lazy { Prefs(context) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_automation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.swPlaylist.isChecked = prefs.getAutoSyncPlaylist()
        view.swEpg.isChecked = prefs.getAutoSyncEpg()

        view.btnSave.setOnClickListener {
            prefs.setAutoSyncPlaylist(view.swPlaylist.isChecked)
            prefs.setAutoSyncEpg(view.swEpg.isChecked)
            dismiss()
        }
        view.btnClose.setOnClickListener { dismiss() }
    }
}
