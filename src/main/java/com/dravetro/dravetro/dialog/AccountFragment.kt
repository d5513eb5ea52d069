/*
 * An account dialog filled from the stored user info: username, status, expiry date and connection
 * limit. The logout button runs the listener given to setOnLogoutClick, if any, and then closes
 * the dialog; the close button only dismisses it.
 */
package com.dravetro.dravetro.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dravetro.dravetro.R
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import kotlinx.android.synthetic.main.fragment_account.view.*

class AccountFragment : BaseDialogFragment() {

    // The listener is held only in this instance, so it is lost if the dialog is recreated and
    // must be set again.
    private var onLogoutClick: (() -> Unit)? = null

    fun setOnLogoutClick(listener: () -> Unit) {
        onLogoutClick = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val user = Utils.getUserInfo()
        view.txtUsername.text = user.username
        view.txtStatus.text = user.status
        // expDate is in seconds; zero or below means no end date.
        view.txtExpiry.text = if (user.expDate > 0) (user.expDate * 1000).formatToPattern("dd/MM/yyyy") else "Unlimited"
        view.txtConnections.text = user.maxConnections.toString()

        // The listener runs before dismiss, while this dialog is still attached to its activity.
        view.btnLogout.setOnClickListener {
            onLogoutClick?.invoke()
            dismiss()
        }
        view.btnClose.setOnClickListener { dismiss() }
    }
}
