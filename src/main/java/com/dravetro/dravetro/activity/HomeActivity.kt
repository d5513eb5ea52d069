/*
 * Hosts the main TV screen: it swaps fragments into the content area, keeps a clock ticking and
 * refreshes the playlist and the programme guide when they are stale or when the user asks.
 * onCreate starts everything. updateData may sync the playlist, and a finished sync chains into
 * updateEpg, which downloads and parses the XMLTV guide. Both background jobs share one
 * CompositeDisposable and one blocking progress dialog. The clock runs on a separate disposable,
 * and onDestroy releases both so no callback touches views after the activity is gone.
 */
package com.dravetro.dravetro.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.widget.PopupMenu
import android.view.KeyEvent
import com.dravetro.dravetro.R
import com.dravetro.dravetro.fragments.HomeFragment
import com.dravetro.dravetro.fragments.SearchFragment
import com.dravetro.dravetro.fragments.SettingsFragment
import com.dravetro.dravetro.interfaces.OnKeyListener
import com.dravetro.dravetro.utils.invisible
import com.dravetro.dravetro.utils.scaler
import com.dravetro.dravetro.utils.visible
import com.dravetro.dravetro.utils.Prefs
import com.brabetor.core.api.Core
import com.brabetor.core.common.Constants
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.UserInfo
import com.brabetor.core.epg.XmltvHandler
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*
import java.util.concurrent.TimeUnit

class HomeActivity : BaseActivity() {
    /**
     * Holds the playlist sync and EPG jobs so onDestroy can cancel any still in flight.
     */
    private val compositeDisposable = CompositeDisposable()
    private var timerDisposable: Disposable? = null

    private val prefs: Prefs by lazy { Prefs(this) }
    /**
     * Not cancelable, so the user cannot back out of it while a sync or guide download is running;
     * only the job's completion or error dismisses it.
     */
    private val progressDialog: ProgressDialog by lazy {
        ProgressDialog(this).apply {
            setCancelable(false)
            setMessage("Loading, Please wait..")
        }
    }

    private val user: UserInfo by lazy { Utils.getUserInfo() }
    private val server: ServerInfo by lazy { Utils.getServerInfo() }

    private val menu: PopupMenu by lazy {
        // Lazy so btnOverflow is only read after setContentView has run, on the first overflow
        // click.
        PopupMenu(this, btnOverflow).apply {
            inflate(R.menu.main)
            setOnDismissListener {

            }

            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.mnuUpdateList -> {
                        // Returning true marks the item as handled; a forced update bypasses both
                        // the auto-sync preference and the 24-hour age check.
                        updateData(true)
                        true
                    }
                    R.id.mnuUpdateEpg -> {
                        updateEpg(true)
                        true
                    }
                    R.id.mnuSearch -> {
                        supportFragmentManager.beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.content, SearchFragment())
                                .commit()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Runs before updateData below, whose sync goes through Core.
        Core.initialize()

        compositeDisposable.add(Observable.create<Unit> {

        }.subscribe())

        //Setup Events
        btnSettings.setOnFocusChangeListener { view, hasFocus -> scaler(view, hasFocus, 1.35f) }
        // Going through the back stack lets Back return to the home fragment instead of leaving
        // the activity.
        btnSettings.setOnClickListener {
            supportFragmentManager?.beginTransaction()
                    ?.addToBackStack(null)
                    ?.replace(R.id.content, SettingsFragment())
                    ?.commit()
        }
        btnOverflow.setOnClickListener {
            menu.show()
        }

        // Not added to the back stack, so it is the base screen that Settings and Search return
        // to.
        supportFragmentManager.beginTransaction().replace(R.id.content, HomeFragment()).commit()

        updateData()

        updateInfo()
    }

    fun setAppTitle(title: String) {
        txtTitle?.text = title
    }

    fun showSettings(shouldShow: Boolean) {
        when (shouldShow) {
            true -> {
                btnSettings.visible()
                btnOverflow.visible()
            }
            false -> {
                btnSettings.invisible()
                btnOverflow.invisible()
            }
        }
    }

    fun updateInfo() {
        // Ticks once a second and keeps running until onDestroy disposes it.
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    txtTime?.post {
                        // A stored format of 12 gives a 12-hour clock such as "03:05 PM"; any
                        // other value gives 24-hour "15:05".
                        txtTime?.text = now().formatToPattern(if (prefs.getTimeformat() == 12) "hh:mm a" else "HH:mm")
                    }
                    txtDate.post {
                        txtDate.text = now().formatToPattern("MMMMM dd, yyyy")
                    }
                }, {
                    it.printStackTrace()
                })
    }

    fun updateData(forceUpdate: Boolean = false) {
        //Update data every 24 hrs
        val shouldUpdate = prefs.getAutoSyncPlaylist() && Utils.getPlaylistUpdateTime() + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis() || forceUpdate
        val shouldUpdateTvGuide = Utils.getUpdateTime() + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()

        //Update playlist
        if (shouldUpdate) {
            compositeDisposable.add(Core.syncData()
                    .doOnSubscribe {
                        runOnUiThread {
                            progressDialog.show()
                        }
                    }
                    .doOnComplete {
                        runOnUiThread {
                            progressDialog.dismiss()
                        }
                        // The time is saved only on success, so a failed sync is retried on the
                        // next launch.
                        Utils.savePlaylistUpdateTime(System.currentTimeMillis())
                        // updateEpg still applies its own auto-sync and age check, so a fresh
                        // playlist does not force a guide download.
                        updateEpg(false)
                    }
                    .doOnError {
                        runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe())
        } else {
            // Reached when no playlist sync runs; updateEpg re-checks staleness together with the
            // EPG auto-sync preference.
            if (shouldUpdateTvGuide)
                updateEpg(false)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.content)
        // The visible fragment gets first refusal; only when it is not an OnKeyListener or returns
        // false does the default key handling run.
        if (fragment is OnKeyListener && fragment.onKeyDown(keyCode, event)) {
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.content)
        if (fragment is OnKeyListener && fragment.onKeyUp(keyCode, event)) {
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    fun updateEpg(forceUpdate: Boolean = false) {
        val shouldUpdateTvGuide = prefs.getAutoSyncEpg() && Utils.getUpdateTime() + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis() || forceUpdate

        if (!shouldUpdateTvGuide) return

        // Fills the pattern with server url, port, username and password in that order.
        val epgUrl = String.format(Constants.EPG_URL, server.url, server.port, user.username, user.password)
        // Programme times are shifted by the EPG timeline setting, in hours. The old guide gives way
        // only once the new one has loaded, so a failed download keeps it.
        compositeDisposable.add(XmltvHandler(epgUrl, prefs.getEpgTimeshift().toIntOrNull() ?: 0)
                .parse()
                .doOnSubscribe {
                    runOnUiThread { progressDialog.show() }
                }
                .doOnError {
                    runOnUiThread {
                        progressDialog.dismiss()
                    }
                }
                .doOnComplete {
                    runOnUiThread {
                        progressDialog.dismiss()
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                }, {
                    it.printStackTrace()
                }))
    }

    override fun onDestroy() {
        // Disposing before super cancels pending sync and guide work so their callbacks cannot
        // show or dismiss the dialog on a destroyed window.
        compositeDisposable.dispose()
        timerDisposable?.dispose()
        super.onDestroy()
    }
}
