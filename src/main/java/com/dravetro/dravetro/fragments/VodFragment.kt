/*
 * Shows a six-column grid of movies or series for one category, in the order chosen in a sort
 * spinner, with data from Core observables. onViewCreated restores type and categoryId, wires both
 * spinners and loads only the category list. Grid content is fetched by updateData, which runs
 * from the spinner listeners, so the first load normally follows the category spinner reporting
 * its selection once its adapter has items. Each loader disposes its previous subscription before
 * starting a new one, and onDestroyView disposes both. Tapping a card pushes a details fragment
 * onto the back stack.
 */
package com.dravetro.dravetro.fragments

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
import android.widget.Button
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.adapter.CategorySpinnerAdapter
import com.dravetro.dravetro.utils.SpacesItemDecoration
import com.dravetro.dravetro.utils.scaler
import com.brabetor.core.api.Core
import com.brabetor.core.api.SortOrder
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream

import io.reactivex.disposables.Disposable

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import net.idik.lib.slimadapter.SlimAdapter

class VodFragment : Fragment() {

    /**
     * Subscription for the grid content; it is replaced on every updateData call, while
     * catDisposable tracks the category list request.
     */
    private var disposable: Disposable? = null
    private var catDisposable: Disposable? = null

    /**
     * Holds -1 until the category spinner reports a selection or saved state supplies a value.
     */
    private var categoryId = -1

    /**
     * Lazy because resources need an attached fragment; these two values feed the rounded-corner
     * transform applied to every poster.
     */
    internal val cornerRadius by lazy {
        resources.getDimensionPixelOffset(R.dimen._10sdp)
    }
    internal val margin by lazy {
        resources.getDimensionPixelOffset(R.dimen._1sdp)
    }

    /**
     * Selects the Core endpoints for categories and content, and the title shown in HomeActivity.
     */
    private var type = TYPE.MOVIE
    private var sortOrder = SortOrder.DEFAULT

    /**
     * Only categoryId and type are written here; onViewCreated reads both back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("categoryId", categoryId)
        outState.putSerializable("type", type)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vod, container, false)
    }

    /**
     * context!! throws if this is first touched while detached; the first access is in
     * onViewCreated.
     */
    private val catAdapter by lazy {
        CategorySpinnerAdapter(context!!)
    }

    /**
     * Registers one binder per item class, so a list holding Stream or Series items is bound to
     * the same movie_card layout, with its own image field and details screen.
     */
    private val adapter by lazy {
        SlimAdapter.create()
                .register<Stream>(R.layout.movie_card) { data, injector ->
                    injector
                            .with<ImageView>(R.id.imgPoster) { view ->
                                Glide.with(view)
                                        .load(data.streamIcon)
                                        .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(cornerRadius, margin)))
                                        .into(view)
                            }
                            .with<View>(R.id.movie_card) { view ->
                                view.setOnFocusChangeListener { view, b ->
                                    scaler(view, b, 1.1f)
                                }
                            }
                            .clicked(R.id.movie_card) {
                                // Replaces R.id.content and adds to the back stack so Back returns
                                // to this grid; when fragmentManager is null the tap does nothing.
                                fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, MovieDetailsFragment.create(data.streamId))?.commit()
                            }
                }
                .register<Series>(R.layout.movie_card) { data, injector ->
                    injector
                            .with<ImageView>(R.id.imgPoster) { view ->
                                Glide.with(view)
                                        .load(data.cover)
                                        .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(cornerRadius, margin)))
                                        .into(view)
                            }
                            .with<View>(R.id.movie_card) { view ->
                                view.setOnFocusChangeListener { view, b ->
                                    scaler(view, b, 1.1f)
                                }
                            }
                            .clicked(R.id.movie_card) {
                                fragmentManager?.beginTransaction()?.addToBackStack(null)?.replace(R.id.content, SeriesDetailFragment.create(data.seriesId))?.commit()
                            }
                }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restored before the title is picked, because the title depends on type.
        savedInstanceState?.let { type = it.getSerializable("type") as TYPE }

        if (activity is HomeActivity) {
            // For example, create(TYPE.SERIES) gives the title "Series"; every other value gives
            // "Movies".
            val appTitle = if (type == TYPE.MOVIE) "Movies" else "Series"
            (activity as HomeActivity).apply {
                setAppTitle(appTitle)
                showSettings(true)
            }
        }
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            activity?.onBackPressed()
        }

        savedInstanceState?.let {
            categoryId = it.getInt("categoryId")
        }
        // retainInstance keeps this instance across configuration changes, so sortOrder survives
        // even though only categoryId and type are written to the saved state.
        retainInstance = true

        // Six columns per row; spacing between cells comes from the item decoration below.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 6)
        val spacing = resources.getDimensionPixelOffset(R.dimen._5sdp)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .addItemDecoration(
                        SpacesItemDecoration(spacing)
                )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        requireView().findViewById<AppCompatSpinner>(R.id.spnCategories).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The !! throws if the adapter returns null for the reported position.
                val item = catAdapter.getItem(position)
                categoryId = item!!.categoryId
                updateData()
            }

        }

        requireView().findViewById<AppCompatSpinner>(R.id.spnCategories).adapter = catAdapter

        requireView().findViewById<AppCompatSpinner>(R.id.spnSort).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Positions follow the entry order of R.array.sort_array, for example
                        // position 2 or any higher position gives Z_TO_A.
                        sortOrder = when (position) {
                            0 -> SortOrder.DEFAULT
                            1 -> SortOrder.A_TO_Z
                            else -> SortOrder.Z_TO_A
                        }
                        updateData()
                    }

                }
            requireView().findViewById<AppCompatSpinner>(R.id.spnSort).adapter = ArrayAdapter(context, R.layout.spinner_item, R.id.txtTitle, resources.getStringArray(R.array.sort_array))

        // Only categories are requested here; content waits for a category selection.
        updateCategories()

    }

    private fun updateCategories() {
        val catObservable = if (type == TYPE.MOVIE) Core.getMoviesCategories()
                            else Core.getSeriesCategories()

        // Disposing the old request first stops a slow earlier result from overwriting a newer
        // list.
        catDisposable?.dispose()
        catDisposable = catObservable
                .subscribe({
                    // Clearing before addAll replaces the list instead of appending duplicates on
                    // a reload.
                    catAdapter.clear()
                    catAdapter.addAll(it)
                    catAdapter.notifyDataSetChanged()
                }) {
                    // Errors are only printed, so the spinner keeps whatever it showed before.
                    it.printStackTrace()
                }
    }

    private fun updateData() {

        // Both branches use the current categoryId and sortOrder, so changing either spinner
        // reloads with the other's latest value.
        val observable = if (type == TYPE.MOVIE) Core.getStreamsInCategory(categoryId, sortOrder = sortOrder)
            else Core.getSeriesInCategory(categoryId, sortOrder)

        // Same ordering as in updateCategories: the previous content request is dropped before its
        // replacement starts.
        disposable?.dispose()
        disposable = observable
                .subscribe({
                    // Replaces the whole grid list with the new result.
                    adapter.updateData(it)
                }) {
                    it.printStackTrace()
                }

    }

    /**
     * Disposes both subscriptions so no callback reaches the adapters after the view is gone.
     */
    override fun onDestroyView() {
        disposable?.dispose()
        catDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * MOVIE is the default; SERIES is reachable through create() or restored state.
     */
    enum class TYPE {
        MOVIE, SERIES
    }

    companion object {
        /**
         * Builds a fragment for the given type.
         */
        fun create(type: TYPE): VodFragment {
            val f = VodFragment()
            // The type is set on the instance rather than passed in arguments, so create() is the
            // only way to get SERIES; a plain constructor stays on MOVIE unless saved state has it.
            f.type = type
            return f
        }
    }
}
