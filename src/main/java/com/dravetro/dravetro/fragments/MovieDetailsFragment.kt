/*
 * Shows the details of one movie stream. onViewCreated restores the id, reads the cached Stream
 * from Core to set the title, poster and favorite label, and then starts an RxJava request whose
 * extended info fills the text fields on the main thread. The favorite button toggles the flag
 * through Core and re-reads the stream before relabelling. Play passes only the id on to
 * VodPlayerActivity. The id must come from create or the saved bundle before the view is built.
 */
package com.dravetro.dravetro.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.VodPlayerActivity
import com.dravetro.dravetro.utils.scaler
import com.brabetor.core.api.Core
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Stream

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class MovieDetailsFragment : Fragment() {
    /**
     * Stays zero unless create or the saved bundle sets it, so a fragment built with the bare
     * constructor asks Core and the server for id 0.
     */
    private var streamId: Int = 0
    /**
     * Holds the info request so that onDestroyView can cancel it.
     */
    private val disposable = CompositeDisposable()
    /**
     * Read from Utils on first use inside updateData, not when the fragment is constructed.
     */
    private val user by lazy { Utils.getUserInfo() }
    private val server by lazy { Utils.getServerInfo() }

    private var stream: Stream? = null

    companion object {
        /**
         * The id is kept in a plain field, not in the fragment arguments; the saved state carries it
         * over when the system recreates the fragment.
         */
        fun create(streamId: Int): MovieDetailsFragment {
            val fragment = MovieDetailsFragment()
            fragment.streamId = streamId
            return fragment
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_movie_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before Core.getStream so that a recreated fragment loads the same stream; the key
        // matches the one written in onSaveInstanceState.
        savedInstanceState?.let { streamId = it.getInt("streamId") }

        // May be null; every later use goes through safe calls, so the title would read "null |
        // Info" and toggling the favorite is skipped.
        stream = Core.getStream(streamId)

        val activity = activity
        // The title and settings apply only under HomeActivity; any other host skips them.
        if (activity is HomeActivity) {
            activity.setAppTitle(
                    "${stream?.name} | Info")
            activity.showSettings(true)
        }

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            this@MovieDetailsFragment.activity?.onBackPressed()
        }

        Glide.with(this).load(stream?.streamIcon).into(requireView().findViewById<ImageView>(R.id.imgPoster))

        updateData()
        updateFavoriteButton()

        requireView().findViewById<Button>(R.id.btnPlay).setOnFocusChangeListener { v, hasFocus ->
            scaler(v, hasFocus, 1.1f)
        }

        requireView().findViewById<Button>(R.id.btnAddToFavorites).setOnFocusChangeListener { v, hasFocus ->
            scaler(v, hasFocus, 1.1f)
        }

        requireView().findViewById<Button>(R.id.btnAddToFavorites).setOnClickListener {
            stream?.let { Core.toggleFavorite(it) }
            // Re-read after toggling so the label shows whatever Core now holds for this id, not
            // the old object's flag.
            stream = Core.getStream(streamId)
            updateFavoriteButton()
        }

        requireView().findViewById<Button>(R.id.btnPlay).setOnClickListener {
            startActivity(Intent(context, VodPlayerActivity::class.java).apply {
                putExtra("type", VodPlayerActivity.TYPE_MOVIE)
                // Sends the id, not the Stream object, under the key "stream".
                putExtra("stream", streamId)
            })
        }
    }

    private fun updateFavoriteButton() {
        // Comparing with true makes a null stream or a null flag show the add label.
        if (stream?.isFavorite == true) {
            requireView().findViewById<Button>(R.id.btnAddToFavorites).text = "Remove Favorite"
        } else {
            requireView().findViewById<Button>(R.id.btnAddToFavorites).text = "Add to Favorite"
        }
    }

    private fun updateData() {
        // Builds a new adapter on each call from the lazily read server and user. The network call
        // runs on the io scheduler, and the results are delivered on the main thread, where the
        // views are touched.
        disposable.add(
                XCodesAdapter.create(server.urlWithPort(), user.username, user.password)
                        .getVodInfo(streamId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            val movieInfo = it?.info
                            // A response without info leaves every text field as the layout set
                            // it.
                            movieInfo?.let {
                                requireView().findViewById<TextView>(R.id.txtDirector).text = it.director
                                requireView().findViewById<TextView>(R.id.txtReleaseDate).text = it.releasedate
                                requireView().findViewById<TextView>(R.id.txtCast).text = it.cast
                                requireView().findViewById<TextView>(R.id.txtGenre).text = it.genre
                                requireView().findViewById<TextView>(R.id.txtDuration).text = it.duration
                                requireView().findViewById<TextView>(R.id.txtDescription).text = it.plot
                            }
                        }, {
                            // Errors are only printed, and the fields keep their layout defaults.
                            it.printStackTrace()
                        })
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the key that onViewCreated reads back.
        outState.putInt("streamId", streamId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Cancels a pending request so its callback never calls requireView() after the view is
        // gone. Cleared, not disposed, so a view made again from the back stack loads its details.
        disposable.clear()
        super.onDestroyView()
    }
}
