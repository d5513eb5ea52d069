/*
 * Shows a two-column grid of categories for one content type, loaded from Core as an Rx stream and
 * bound through a lazily built SlimAdapter. The type is set by create, saved in
 * onSaveInstanceState and read back in onViewCreated before updateData picks the source. Each cell
 * shows a name and a count and is scaled when focus changes. One disposable holds the current
 * load; it is replaced on each load and disposed in onDestroyView.
 */
package com.dravetro.dravetro.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.SpacesItemDecoration
import com.dravetro.dravetro.utils.scaler
import com.brabetor.core.api.Core
import com.brabetor.core.data.Category
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_categories.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector

class CategoriesFragment : Fragment() {

    enum class TYPE {
        LIVE, MOVIES, SERIES, CATCHUP, EPG, RECORDINGS
    }

    /**
     * Stays LIVE when the fragment is built without create, until a saved bundle overrides it in
     * onViewCreated.
     */
    var type = TYPE.LIVE
    private var disposable: Disposable? = null

    companion object {
        fun create(type: TYPE): CategoriesFragment {
            val fragment = CategoriesFragment()
            fragment.type = type
            return fragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("type", type)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_categories, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring before updateData makes a recreated fragment load the same source it saved.
        savedInstanceState?.let { type = it.getSerializable("type") as TYPE }
        categoriesRecycler.layoutManager = GridLayoutManager(context, 2)
        // Inside with, this is the pixel offset used as spacing, and the 2 matches the grid's span
        // count.
        with(resources.getDimensionPixelOffset(R.dimen._4sdp)) {
            categoriesRecycler.addItemDecoration(SpacesItemDecoration(this, 0, 2, null))
        }
        // First access builds the lazy adapter.
        categoriesRecycler.adapter = adapter
        updateData()
    }

    private fun updateData() {
        (if (type == TYPE.LIVE) {
            Core.getLiveCategories()
        } else if (type == TYPE.MOVIES) {
            Core.getMoviesCategories()
        } else if (type == TYPE.SERIES) {
            Core.getSeriesCategories()
        } else {
            Core.getLiveCategories()
        }).also { list ->
            disposable?.dispose()
            // Disposing the previous subscription first keeps one load active, so an older stream
            // cannot overwrite newer data. Errors are only printed, leaving the list as it was.
            disposable = list.subscribe(Consumer {
                adapter.updateData(it)
            }, Consumer {
                it.printStackTrace()
            })
        }
    }

    override fun onDestroyView() {
        // Stops delivery once the views are gone, since the callback feeds the adapter of the
        // destroyed recycler.
        disposable?.dispose()
        super.onDestroyView()
    }

    /**
     * The injector reads type at bind time, so SERIES cells count series and every other type
     * counts streams for the category id.
     */
    private val adapter by lazy {
        SlimAdapter.create().register(
            R.layout.category_item, SlimInjector<Category> { data, injector ->
                injector.text(com.platinum.platinumotto.R.id.txtTitle, data.categoryName)
                    .text(
                        R.id.txtCount,
                        "${if (type == TYPE.SERIES) Core.countSeries(data.categoryId) else Core.countStreams(data.categoryId)}"
                    )
                    .clicked(R.id.category_item, View.OnClickListener {
                        if (type == TYPE.MOVIES) {

                        } else if (type == TYPE.SERIES) {

                        }
                    })
                    .with(R.id.category_item) {
                        // Passes each focus change with 1.04f to scaler, where b is whether the
                        // cell gained focus.
                        it.onFocusChangeListener = View.OnFocusChangeListener { v, b ->
                            scaler(v, b, 1.04f)
                        }
                    }
            })
    }

}
