/*
 * Runs a search as the user types, using whichever of three Core searches the spinner selects, and
 * shows the results in a two-column grid. A SlimAdapter draws Stream and Series items with the
 * same layout but handles taps differently: a live stream starts LivePlayerActivity, any other
 * stream opens MovieDetailsFragment, and a series opens SeriesDetailFragment. The two detail
 * screens replace R.id.content and go on the back stack. Each text change or spinner change calls
 * updateData, which cancels the previous subscription first, so later emissions from an old query
 * never reach the adapter.
 */
package com.dravetro.dravetro.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText

import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.LivePlayerActivity
import com.dravetro.dravetro.utils.SpacesItemDecoration
import com.brabetor.core.api.Core
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream

import io.reactivex.disposables.Disposable

import net.idik.lib.slimadapter.SlimAdapter

class SearchFragment : Fragment() {

    /**
     * Spinner position chosen by the user: 0 searches streams, 1 searches movies, and any other
     * value searches series.
     */
    private var type: Int = 0
    /**
     * Subscription of the search in flight, kept so the next updateData can cancel it; null before
     * the first search.
     */
    private var disposable: Disposable? = null

    /**
     * Built on first access in onViewCreated. Items are matched by class, so one result list may
     * mix Stream and Series rows.
     */
    private val adapter by lazy {
        SlimAdapter.create()
                .register<Stream>(R.layout.search_item) { data, injector ->
                    injector.text(R.id.txtTitle, data.name)
                            .clicked(R.id.search_item, View.OnClickListener {
                                // Exact match on "live"; any other streamType, null included,
                                // opens the movie detail screen instead.
                                if (data.streamType == "live") {
                                    val intent = Intent(context, LivePlayerActivity::class.java)
                                    intent.putExtra("stream", data.streamId)
                                    startActivity(intent)
                                } else {
                                    val fragment = MovieDetailsFragment.create(data.streamId)
                                    // When the fragment is detached, fragmentManager is null and
                                    // the ?. chain skips the transaction. addToBackStack lets Back
                                    // return to these search results.
                                    fragmentManager?.beginTransaction()
                                            ?.addToBackStack(null)
                                            ?.replace(R.id.content, fragment)?.commit()
                                }
                            })
                }
                .register<Series>(R.layout.search_item) { data, injector ->
                    injector.text(R.id.txtTitle, data.name)
                            .clicked(R.id.search_item, View.OnClickListener {
                                val fragment = SeriesDetailFragment.create(data.seriesId)
                                fragmentManager?.beginTransaction()
                                        ?.addToBackStack(null)
                                        ?.replace(R.id.content, fragment)?.commit()
                            })
                }


    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is HomeActivity) {
            val act = activity as HomeActivity
            act.setAppTitle("SEARCH")
            act.showSettings(true)

        }
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener({
            activity?.onBackPressed()
        })
        // Span count 2 puts two results in each row.
        val manager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen._2sdp)))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires on every keystroke, so typing "abc" starts three searches, and each one
            // cancels the one before it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateData()
            }
        })

        requireView().findViewById<AppCompatSpinner>(R.id.spnType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            // position is stored before updateData runs, because updateData reads type to pick the
            // search.
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                type = position
                updateData()
            }
        }
        // The order of entries in type_array must match the 0 / 1 / other mapping used in
        // updateData.
        requireView().findViewById<AppCompatSpinner>(R.id.spnType).adapter = ArrayAdapter<String>(requireContext(), R.layout.spinner_item, R.id.txtTitle, resources.getStringArray(R.array.type_array))
        // Loads the first results with the current text and type 0, before the user has done
        // anything.
        updateData()
    }

    /**
     * Reads the field text fresh on each call and routes it to one Core search by type. The
     * emitted list replaces the adapter's contents. On error the trace is printed and the grid
     * keeps its previous items.
     */
    private fun updateData() {
        // Cancelling before reassigning stops a slower earlier query from overwriting newer
        // results.
        disposable?.dispose()
        val search = requireView().findViewById<EditText>(R.id.etSearch)
        disposable = if (type == 0) {
            Core.searchStreams(search.text.toString()).subscribe({ newData ->
                adapter.updateData(newData)
            }, Throwable::printStackTrace)
        } else if (type == 1) {
            Core.searchMovies(search.text.toString()).subscribe({ newData ->
                adapter.updateData(newData)
            }, Throwable::printStackTrace)
        } else {
            Core.searchSeries(search.text.toString()).subscribe({ newData ->
                adapter.updateData(newData)
            }, Throwable::printStackTrace)
        }
    }
}
