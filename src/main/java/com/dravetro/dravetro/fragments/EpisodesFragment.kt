/*
 * Shows a series' episodes in a six-column grid, with a season spinner to filter them. The first
 * updateData call requests the series info once. It builds the season list with a leading "All"
 * entry (season number -1) and flattens every episode into one cached list. Later calls only
 * filter that cache by the selected season. Clicking a card opens the player with a reduced copy
 * of the episode. The series id comes from create or from saved state, and the pending request is
 * disposed when the view is destroyed.
 */
package com.dravetro.dravetro.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.VodPlayerActivity
import com.dravetro.dravetro.utils.SpacesItemDecoration
import com.dravetro.dravetro.utils.scaler
import com.brabetor.core.api.Core
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Utils
import com.brabetor.core.data.Episode
import com.brabetor.core.data.Season
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import net.idik.lib.slimadapter.SlimAdapter

class EpisodesFragment: Fragment() {
    /**
     * Stays 0 until create sets it or saved state restores it; both the title lookup and the
     * series-info request read it.
     */
    private var seriesId = 0

    private var disposable: Disposable? = null

    private var seasons = mutableListOf<Season>()
    private var episodes = mutableListOf<Episode>()
    /**
     * Set only after a non-null response arrives; while false, every updateData call starts a new
     * request instead of filtering.
     */
    private var isLoaded = false
    /**
     * Null until the spinner reports a selection; updateData treats null the same as the "All"
     * entry.
     */
    private var selectedSeason: Season? = null

    /**
     * Both dimensions feed the RoundedCornersTransformation used on each poster; lazy so resources
     * are read only once the fragment is attached.
     */
    internal val cornerRadius by lazy { resources.getDimensionPixelOffset(R.dimen._10sdp) }
    internal val margin by lazy { resources.getDimensionPixelOffset(R.dimen._1sdp) }

    private val server by lazy { Utils.getServerInfo() }
    private val user by lazy { Utils.getUserInfo() }

    /**
     * Both views inflate a fresh spinner_item on every call, ignoring convertView, and show only
     * the season name.
     */
    private val seasonsAdapter by lazy {
        object : ArrayAdapter<Season>(context, R.layout.spinner_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = LayoutInflater.from(parent?.context).inflate(R.layout.spinner_item, parent, false)
                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                txtTitle.text = getItem(position).name
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = LayoutInflater.from(parent?.context).inflate(R.layout.spinner_item, parent, false)
                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                txtTitle.text = getItem(position).name
                return view
            }
        }
    }

    /**
     * Each Episode card loads its poster with rounded corners, scales to 1.1 while focused, and
     * starts playback when clicked.
     */
    private val adapter by lazy {
        SlimAdapter.create()
                .register<Episode>(R.layout.movie_card) { data, injector ->
                    injector
                            .with<ImageView>(R.id.imgPoster){ view ->
                                Glide.with(view)
                                        .load(data.info?.movieImage)
                                        .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(cornerRadius, margin)))
                                        .into(view)
                            }
                            .with<View>(R.id.movie_card) { view ->
                                view.setOnFocusChangeListener { v, hasFocus ->
                                    scaler(v, hasFocus, 1.1f)
                                }
                            }
                            .clicked(R.id.movie_card) {
                                val intent = Intent(context, VodPlayerActivity::class.java)
                                intent.putExtra("type", VodPlayerActivity.TYPE_SERIES)
                                // Only id, title, container extension and season are set on the
                                // new Episode sent in the intent; the rest of the bound item is
                                // left behind.
                                intent.putExtra("episode", Episode().apply { id = data.id; title = data.title; containerExtension = data.containerExtension; season = data.season })
                                startActivity(intent)
                            }
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_episodes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment recreated by the system gets its id back here; a fresh one from create has no
        // bundle and keeps the id set there.
        savedInstanceState?.let { seriesId = it.getInt("seriesId") }
        (activity as? HomeActivity)?.run {
            setAppTitle("${Core.getSeries(seriesId)?.name} | Episodes")
            showSettings(true)
        }
        view.findViewById<TextView>(R.id.btnBack).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<AppCompatSpinner>(R.id.spnSeasons).adapter = seasonsAdapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 6)
        val space = resources.getDimensionPixelOffset(R.dimen._5sdp)
        view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SpacesItemDecoration(space))
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Each selection, including the spinner's automatic pick of position 0 once seasons are
        // filled, re-runs updateData to refilter the grid.
        view.findViewById<AppCompatSpinner>(R.id.spnSeasons).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedSeason = seasonsAdapter.getItem(position)
                updateData()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Starts the one-time load; after that, only spinner selections call updateData.
        updateData()
    }

    fun updateData() {
        if (isLoaded) {
            // Elvis binds tighter than ==, so the test is (seasonNumber ?: -1) == -1. Example: the
            // "All" entry or no selection gives -1 and the full list; season 2 keeps only episodes
            // whose season equals 2.
            adapter.updateData(if (selectedSeason?.seasonNumber ?: -1 == -1) episodes else episodes.filter { it.season == selectedSeason?.seasonNumber ?: -1 })
            return
        }
        // The request runs on the IO scheduler and its result is handled on the main thread, where
        // the adapters can be touched; the kept disposable is what onDestroyView cancels.
        disposable = XCodesAdapter.create(server.urlWithPort(), user.username, user.password)
                .getSeriesInfo(seriesId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    if (info != null) {
                        seasons.clear()
                        // Placed first so it sits at position 0 and becomes the default selection;
                        // its -1 is the value updateData reads as "no filter".
                        seasons.add(Season(name = "All", seasonNumber = -1))
                        // Only the map's values are used, in the map's iteration order; the keys
                        // are ignored.
                        for ((_, value) in info.seasons) {
                            seasons.add(value)
                        }
                        episodes.clear()
                        // Episodes arrive grouped per key and are flattened into one list, which
                        // updateData later filters by each episode's season field.
                        for((_, entry) in info.episodes) {
                            episodes.addAll(entry)
                        }
                        seasonsAdapter.clear()
                        seasonsAdapter.addAll(seasons)
                        seasonsAdapter.notifyDataSetChanged()
                        adapter.updateData(episodes)
                        // Set last so a null info leaves the flag false and the next updateData
                        // retries the request.
                        isLoaded = true
                    }
                },
                        Throwable::printStackTrace)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets onViewCreated restore the id when the system recreates the fragment.
        outState.putInt("seriesId", seriesId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Cancels a pending request so its callback does not update adapters after the view is
        // gone.
        disposable?.dispose()
        super.onDestroyView()
    }
    
    companion object {
        fun create(seriesId: Int): EpisodesFragment {
            return EpisodesFragment().apply {
                // The id drives both the title lookup and the series-info request. It is read in
                // onViewCreated, so it must be set before the view is created. The saved state
                // carries it over when the system recreates the fragment.
                this.seriesId = seriesId
            }
        }
    }

}
