/*
 * Shows one series, looked up by id through Core. The screen has the title, cover, director, cast,
 * plot, genre, a favorite toggle and a button that opens the episode list. The id comes from
 * create, or after the system recreates the fragment, from the bundle written in
 * onSaveInstanceState. onViewCreated restores the id before it calls Core.getSeries. series may be
 * null throughout, and missing data then shows as empty fields. After a favorite toggle the series
 * is fetched again, so the button label follows Core's current state rather than the old object.
 */
package com.dravetro.dravetro.fragments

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
import com.dravetro.dravetro.utils.scaler
import com.brabetor.core.api.Core
import com.brabetor.core.data.Series

class SeriesDetailFragment : Fragment() {

    private var seriesId: Int = 0
    /**
     * Nullable result of Core.getSeries. It is reassigned after each favorite toggle instead of
     * being changed in place.
     */
    private var series: Series? = null

    companion object {

        fun create(seriesId: Int): SeriesDetailFragment {
            val seriesDetailFragment = SeriesDetailFragment()
            // seriesId is only set here, and kept in the saved state when the system recreates the
            // fragment. A fragment built any other way looks up id 0.
            seriesDetailFragment.seriesId = seriesId
            return seriesDetailFragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("seriesId", seriesId)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_series_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.let { seriesId = it.getInt("seriesId") }
        // Must follow the restore on the line above; otherwise a recreated fragment would look up
        // id 0.
        series = Core.getSeries(seriesId)

        // If series is null, the string template gives the title "null | Info".
        if (activity is HomeActivity) {
            (activity as HomeActivity).setAppTitle("${series?.name} | Info")
            (activity as HomeActivity).showSettings(true)
        }
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener({
            activity?.onBackPressed()
        })

        Glide.with(this)
                .load(series?.cover)
                .into(requireView().findViewById<ImageView>(R.id.imgPoster))

        updateData()
        updateFavoriteButton()

        requireView().findViewById<Button>(R.id.btnEpisodes)
                .setOnFocusChangeListener { v, hasFocus ->
                    scaler(v, hasFocus, 1.1f)
                }
        requireView().findViewById<Button>(R.id.btnAddToFavorites)
                .setOnFocusChangeListener { v, hasFocus ->
                    scaler(v, hasFocus, 1.1f)
                }
        requireView().findViewById<Button>(R.id.btnAddToFavorites).setOnClickListener({
            series?.let { Core.toggleFavorite(it) }
            // Fetched again because the toggle's effect is read back from Core, not from the old
            // object.
            series = Core.getSeries(seriesId)
            updateFavoriteButton()
        })

        requireView().findViewById<Button>(R.id.btnEpisodes).setOnClickListener({
            // Only seriesId is passed on, so EpisodesFragment does its own lookup.
            fragmentManager?.beginTransaction()
                    ?.addToBackStack(null)?.replace(R.id.content, EpisodesFragment.create(seriesId))?.commit()
        })
    }

    private fun updateFavoriteButton() {
        // The comparison with true treats a null series (isFavorite null) as not a favorite.
        if (series?.isFavorite == true) {
            requireView().findViewById<Button>(R.id.btnAddToFavorites).text = "Remove Favorite"
        } else {
            requireView().findViewById<Button>(R.id.btnAddToFavorites).text = "Add to Favorite"
        }
    }

    private fun updateData() {
        // A null series sets each text to null, which a TextView shows as empty.
        requireView().findViewById<TextView>(R.id.txtDirector).text = series?.director
        requireView().findViewById<TextView>(R.id.txtCast).text = series?.cast
        requireView().findViewById<TextView>(R.id.txtDescription).text = series?.plot
        requireView().findViewById<TextView>(R.id.txtGenre).text = series?.genre
    }
}
