/*
 * Builds the home screen, a grid of buttons that each open another screen, plus a line showing
 * when the user's subscription ends. The user info is read once, lazily, and the host HomeActivity
 * receives title, settings, and refresh calls through safe casts, so another host activity simply
 * skips them. Most buttons swap a fragment into R.id.content and add the swap to the back stack,
 * so Back returns here.
 */
package com.dravetro.dravetro.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.EpgActivity
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.dialog.AccountFragment
import com.dravetro.dravetro.utils.scaler
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.data.UserInfo
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : Fragment() {

    // Lazy, so Utils.getUserInfo() runs only on first access, which happens in onViewCreated, and
    // the result is then kept for the fragment's lifetime.
    val user: UserInfo by lazy { Utils.getUserInfo() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? HomeActivity)?.let {
            // Clears the host's title and shows its settings control while home is visible.
            it.setAppTitle("")
            it.showSettings(true)
        }

        // expDate is multiplied by 1000 before formatting, so it is taken as seconds and turned
        // into milliseconds; for example, 60 becomes 60000. Zero or a negative value means there
        // is no end date.
        txtSubscription.text = if (user.expDate > 0) {
            "YOUR SUBSCRIPTION ENDS ON ${(user.expDate * 1000).formatToPattern("dd/MM/yyyy")}"
        } else {
            "YOUR SUBSCRIPTION IS UNLIMITED"
        }

        // Live TV grows to 1.1 times its size on focus, while every other button grows to 1.2.
        btnLiveTv.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.1f) }
        btnMovies.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        btnSeries.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        btnEpg.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        btnAccount.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        btnRecAndCatchup.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        btnSearch.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        btnUpdateEpg.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }
        btnUpdatePlaylist.setOnFocusChangeListener { v, hasFocus -> scaler(v, hasFocus, 1.2f) }

        btnLiveTv.setOnClickListener {
            // Each step is null-safe, so if the fragment has no fragmentManager, such as after
            // being detached, the click does nothing.
            fragmentManager
                ?.beginTransaction()
                ?.addToBackStack(null)
                ?.replace(R.id.content, LiveFragment())
                ?.commit()
        }

        btnMovies.setOnClickListener {
            fragmentManager
                ?.beginTransaction()
                ?.addToBackStack(null)
                ?.replace(R.id.content, VodFragment.create(VodFragment.TYPE.MOVIE))
                ?.commit()
        }

        btnSeries.setOnClickListener {
            fragmentManager
                ?.beginTransaction()
                ?.addToBackStack(null)
                ?.replace(R.id.content, VodFragment.create(VodFragment.TYPE.SERIES))
                ?.commit()
        }

        btnEpg.setOnClickListener {
            fragmentManager
                ?.beginTransaction()
                ?.addToBackStack(null)
                ?.replace(R.id.content, CategoriesFragment.create(CategoriesFragment.TYPE.EPG))
                ?.commit()
        }

        btnRecAndCatchup.setOnClickListener {
            // The popup is anchored to the button itself, so the menu opens next to it.
            PopupMenu(context, btnRecAndCatchup).also { popup ->
                popup.inflate(R.menu.rec_catchup_menu)

                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.mnuCatchup -> {
                            fragmentManager
                                ?.beginTransaction()
                                ?.addToBackStack(null)
                                ?.replace(R.id.content, CatchupFragment())
                                ?.commit()
                            // Returning true marks the item as handled, while the else branch
                            // returns false for any other item.
                            true
                        }
                        R.id.mnuRecording -> {
                            fragmentManager
                                ?.beginTransaction()
                                ?.addToBackStack(null)
                                ?.replace(R.id.content, RecordingsFragment())
                                ?.commit()
                            true
                        }
                        else -> false
                    }
                }

                popup.show()
            }
        }

        btnAccount.setOnClickListener {
            AccountFragment().apply {
                // On logout, Core.logout() runs first, and then the host activity is finished,
                // closing this screen along with it.
                setOnLogoutClick {
                    Core.logout()
                    activity?.finish()
                }
            }.show(fragmentManager, null)
        }

        btnEpg.setOnClickListener {
            startActivity(Intent(context, EpgActivity::class.java))
        }

        btnSearch.setOnClickListener {
            fragmentManager
                ?.beginTransaction()
                ?.addToBackStack(null)
                ?.replace(R.id.content, SearchFragment())
                ?.commit()
        }

        // The true argument is passed straight to HomeActivity; with any other host, the click
        // does nothing.
        btnUpdatePlaylist.setOnClickListener { (activity as? HomeActivity)?.updateData(true) }
        btnUpdateEpg.setOnClickListener { (activity as? HomeActivity)?.updateEpg(true) }

        // Gives Live TV the initial focus, so D-pad navigation starts there and the scaling above
        // applies right away.
        btnLiveTv.requestFocus()
    }
}
