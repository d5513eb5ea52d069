/*
 * Inflates the parental settings layout and wires only its close button, which dismisses the
 * dialog.
 */
package com.dravetro.dravetro.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Prefs
import kotlinx.android.synthetic.main.fragment_set_parental.view.*

class ParentalFragment : BaseDialogFragment() {

    private val prefs: Prefs by lazy { Prefs(context) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_parental, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Closing is the only action this dialog handles.
        view.btnClose.setOnClickListener { dismiss() }
    }
}
