/*
 * Shows live TV channels grouped by category, with a preview player and a short programme guide
 * for the previewed channel. Loading runs in a chain: onViewCreated loads the categories,
 * selectCategory shows the current one's title, and updateData fills the channel list. When focus
 * rests on a channel row, the row's handler sets focusedStream and calls playStream, which builds
 * a new player and then calls updateEpg. Each async request is held in its own Disposable, which
 * is disposed before it is replaced and again in onDestroyView.
 */
package com.dravetro.dravetro.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jakewharton.rxbinding2.view.focusChanges
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.LivePlayerActivity
import com.dravetro.dravetro.interfaces.OnKeyListener
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.data.Category
import com.brabetor.core.data.Stream
import com.brabetor.gmediaplayer.GMedia
import com.brabetor.gmediaplayer.IPlayer
import com.brabetor.gmediaplayer.ijk.IJKMediaPlayer
import com.dravetro.dravetro.view.LVideoView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.realm.RealmResults

import net.idik.lib.slimadapter.SlimAdapter

import java.util.concurrent.TimeUnit

class LiveFragment : Fragment(), OnKeyListener {

    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }
    /**
     * Stays null until getLiveCategories first emits; the category methods treat null as a list of
     * size 0.
     */
    private var categories: RealmResults<Category>? = null
    /**
     * Holds only the latest categories subscription; updateCategories disposes it before
     * subscribing again.
     */
    private var categoryDisposable: Disposable? = null
    private var disposable: Disposable? = null
    private var epgDisposable: Disposable? = null
    /**
     * Binding a row adds one focus subscription here each time the row is bound; they are cleared
     * only in onDestroyView.
     */
    private val focusDisposables = CompositeDisposable()
    /**
     * Set by the focus handler; playStream and updateEpg read it, and both do nothing useful while
     * it is null.
     */
    internal var focusedStream: Stream? = null
    /**
     * Replaced on every playStream and released in onPause and onDestroyView.
     */
    private var mediaPlayer: IPlayer? = null

    private val adapter: SlimAdapter by lazy {
        // The number is zero-padded to four digits, so num 7 shows as "0007" and 12345 stays
        // "12345"; the favourite mark is visible only when isFavorite is true.
        SlimAdapter.create().register<Stream>(R.layout.channel_item) { data, injector ->
            injector.text(R.id.title, data.name)
                    .text(R.id.count, String.format("%04d", data.num))
                    .visibility(R.id.imgFavoriteIndicator, if (!data.isFavorite) View.INVISIBLE else View.VISIBLE)
                    .longClicked(R.id.channel_item) {
                        // Reloads the current category after the toggle so the favourite mark is
                        // redrawn; returning true consumes the long press, so the click handler
                        // below does not also fire.
                        Core.toggleFavorite(data)
                        updateData()
                        true
                    }
                    .with<View>(R.id.channel_item) { view ->
                        // Start playing a channel once focus has rested on it for a moment
                        focusDisposables.add(view.focusChanges().debounce(500, TimeUnit.MILLISECONDS)
                                .filter { it }
                                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                                    // A focus change followed by another within 500 ms is dropped,
                                    // and the filter drops focus losses; debounce delivers on
                                    // RxJava's computation scheduler, hence the switch to the main
                                    // thread before touching views.
                                    focusedStream = data
                                    playStream()
                                })
                    }
                    .clicked(R.id.channel_item) { _ ->
                        val intent = Intent(context, LivePlayerActivity::class.java)
                        // The full-screen player receives only the stream id, under the key
                        // "stream".
                        intent.putExtra("stream", data.streamId)
                        startActivity(intent)
                    }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_live_tv, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val currentActivity = activity
        // The title and settings button are set only when the host is a HomeActivity; any other
        // host is left untouched.
        if (currentActivity is HomeActivity) {
            currentActivity.setAppTitle("Live Tv")
            currentActivity.showSettings(false)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerChannels).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerChannels).adapter = adapter

        requireView().findViewById<ImageView>(R.id.btnLeft).setOnClickListener {
            prevCategory()
        }

        requireView().findViewById<ImageView>(R.id.btnRight).setOnClickListener {
            nextCategory()
        }

        // Starts the chain that ends with the channel list filled for category 0.
        updateCategories()
    }

    private fun nextCategory() {
        // Wraps to the first category: with 5 categories and index 4, 4 + 1 >= 5 gives 0. With no
        // list the bound is 0, so the index stays 0.
        if (selectedCategory + 1 >= categories?.size ?: 0)
            selectedCategory = 0
        else
            selectedCategory += 1
        selectCategory()
    }

    private fun prevCategory() {
        if (selectedCategory - 1 < 0)
            // Wraps to the last category: with 5 categories, index 0 becomes 4. With an empty list
            // this gives -1, which getOrNull later turns into null.
            selectedCategory = categories?.size?.minus(1) ?: 0
        else
            selectedCategory -= 1
        selectCategory()
    }

    private fun updateCategories() {
        categoryDisposable?.dispose()
        // On each emission the list is replaced and the current index is reselected without being
        // reset.
        categoryDisposable = Core.getLiveCategories().subscribe({ categories ->
            this.categories = categories
            selectCategory()
        }, { error -> error.printStackTrace() })
    }

    /**
     * Does nothing until a row has gained focus, so onResume before any focus plays nothing.
     */
    internal fun playStream() {
        if (focusedStream == null)
            return

        if (mediaPlayer != null) {
            // The old player is released first so that only one player drives the video view.
            mediaPlayer?.release()
        }

        mediaPlayer = IJKMediaPlayer()
        mediaPlayer?.videoView = requireView().findViewById<LVideoView>(R.id.videoView)
        val media = GMedia()
        // Builds the m3u8 URL from the user and server info, each read lazily once per fragment
        // instance.
        media.uri = focusedStream?.channelUrl(user, server, "m3u8")
        media.isLooping = true
        media.bufferSize = 3000
        media.dropFrames = true
        media.retryInterval = 4000
        media.useMediaCodec = true
        media.retryOnError = true
        media.userAgent = "GMediaPlayer"
        mediaPlayer?.dataSource = media
        mediaPlayer?.play()
        // The guide is refetched for every new channel played.
        updateEpg()
    }

    override fun onPause() {
        // onResume calls playStream, which builds a fresh player, so returning to the fragment
        // restarts the focused channel.
        mediaPlayer?.release()
        super.onPause()
    }

    override fun onResume() {
        playStream()
        super.onResume()
    }

    /**
     * Not bounded by itself; nextCategory and prevCategory keep it wrapped.
     */
    private var selectedCategory = 0

    private fun selectCategory() {
        // getOrNull returns a null title instead of throwing when the index is out of range or the
        // list is missing.
        requireView().findViewById<TextView>(R.id.txtTitle).text = categories?.getOrNull(selectedCategory)?.categoryName

        updateData()
    }

    private fun updateEpg() {
        // Cancel any EPG request still pending for the previous channel so its reply cannot fill
        // these rows, then blank all four rows so none keeps text or the current-programme mark from
        // that channel when fewer listings arrive.
        epgDisposable?.dispose()
        requireView().findViewById<TextView>(R.id.txtEpg1).text = ""
        requireView().findViewById<TextView>(R.id.txtEpg2).text = ""
        requireView().findViewById<TextView>(R.id.txtEpg3).text = ""
        requireView().findViewById<TextView>(R.id.txtEpg4).text = ""
        listOf(R.id.txtEpg1, R.id.txtEpg2, R.id.txtEpg3, R.id.txtEpg4).forEach { requireView().findViewById<TextView>(it).background = null }

        if (focusedStream != null) {
            // Listings at positions 0 to 3 fill rows 1 to 4 in order, and any further listings are
            // ignored. Each row reads start time - stop time, then the title, and the row for the
            // current programme gets the accent background.
            epgDisposable = Core.getShortEpg(focusedStream?.streamId!!).subscribe({ epgListings ->
                val epg1 = epgListings.getOrNull(0)
                if (epg1 != null) {
                    requireView().findViewById<TextView>(R.id.txtEpg1).text = String.format("%s - %s %s", formatToPattern(epg1.startTimestamp, "hh:mm a"), formatToPattern(epg1.stopTimestamp, "hh:mm a"), epg1.title)
                    if (epg1.isCurrent)
                        requireView().findViewById<TextView>(R.id.txtEpg1).setBackgroundColor(resources.getColor(R.color.colorAccent))
                }


                val epg2 = epgListings.getOrNull(1)
                if (epg2 != null) {
                    requireView().findViewById<TextView>(R.id.txtEpg2).text = String.format("%s - %s %s", formatToPattern(epg2.startTimestamp, "hh:mm a"), formatToPattern(epg2.stopTimestamp, "hh:mm a"), epg2.title)
                    if (epg2.isCurrent)
                        requireView().findViewById<TextView>(R.id.txtEpg2).setBackgroundColor(resources.getColor(R.color.colorAccent))
                }

                val epg3 = epgListings.getOrNull(2)
                if (epg3 != null) {
                    requireView().findViewById<TextView>(R.id.txtEpg3).text = String.format("%s - %s %s", formatToPattern(epg3.startTimestamp, "hh:mm a"), formatToPattern(epg3.stopTimestamp, "hh:mm a"), epg3.title)
                    if (epg3.isCurrent)
                        requireView().findViewById<TextView>(R.id.txtEpg3).setBackgroundColor(resources.getColor(R.color.colorAccent))
                }

                val epg4 = epgListings.getOrNull(3)
                if (epg4 != null) {
                    requireView().findViewById<TextView>(R.id.txtEpg4).text = String.format("%s - %s %s", formatToPattern(epg4.startTimestamp, "hh:mm a"), formatToPattern(epg4.stopTimestamp, "hh:mm a"), epg4.title)
                    if (epg4.isCurrent)
                        requireView().findViewById<TextView>(R.id.txtEpg4).setBackgroundColor(resources.getColor(R.color.colorAccent))
                }
            }, { error ->
                error.printStackTrace()
            })
        }
    }

    /**
     * Called on category change and after a favourite toggle; each emission replaces the whole
     * adapter content.
     */
    fun updateData() {
        disposable?.dispose()
        // -1 is passed while categories are not loaded yet, or none came.
        disposable = Core.getStreamsInCategory(categories?.getOrNull(selectedCategory)?.categoryId
                ?: -1).subscribe({ data ->
            adapter.updateData(data)
        }, { error -> error.printStackTrace() })

    }

    /**
     * Everything is disposed here because the callbacks call requireView, which throws once the
     * view is gone.
     */
    override fun onDestroyView() {
        categoryDisposable?.dispose()
        disposable?.dispose()
        epgDisposable?.dispose()
        focusDisposables.clear()
        mediaPlayer?.release()
        super.onDestroyView()
    }

    /**
     * Key-up events are never consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // D-pad right and left switch category and consume the key; any other key returns false so
        // it is left for the caller to handle.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                nextCategory()
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                prevCategory()
                true
            }
            else -> false
        }
    }

}
