/*
 * Lets the user choose between HLS ("m3u8") and TS stream formats, stored as a string in `Prefs`.
 * Opening checks and focuses the radio button for the saved value, and Save maps the checked
 * button back to its string. Both buttons enlarge slightly while focused.
 */
package com.dravetro.dravetro.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Prefs
import com.dravetro.dravetro.utils.scaler
import kotlinx.android.synthetic.main.fragment_stream_format.view.*

class StreamFormatDialog : BaseDialogFragment() {

    val prefs by lazy { Prefs(context) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_stream_format, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A factor of 1.1 scales the focused button up a little; `scaler` gets the same call when
        // focus leaves.
        view.rbHls.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.1f) }
        view.rbTs.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.1f) }

        // Any saved value other than "m3u8", including an unset one, falls back to TS.
        when (prefs.getStreamFormat()) {
            "m3u8" -> {
                view.rgpStreamFormat.check(com.platinum.platinumotto.R.id.rbHls)
                view.rbHls.requestFocus()
            }
            "ts" -> {
                view.rgpStreamFormat.check(com.platinum.platinumotto.R.id.rbTs)
                view.rbTs.requestFocus()
            }
            else -> {
                view.rgpStreamFormat.check(com.platinum.platinumotto.R.id.rbTs)
                view.rbTs.requestFocus()
            }
        }

        view.btnClose.setOnClickListener {
            dismiss()
        }

        view.btnSave.setOnClickListener {

            prefs.setStreamFormat(
                    when (view.rgpStreamFormat.checkedRadioButtonId) {
                        // If no button were checked, the id would match neither case, so "ts" is
                        // saved.
                        com.platinum.platinumotto.R.id.rbHls -> "m3u8"
                        com.platinum.platinumotto.R.id.rbTs -> "ts"
                        else -> "ts"
                    }
            )

            dismiss()
        }
    }
}
