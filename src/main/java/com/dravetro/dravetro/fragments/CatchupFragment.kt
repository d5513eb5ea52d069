/*
 * Lists catchup programmes (Epg entries) for a chosen live category and day, and tapping a row
 * opens VodPlayerActivity to play it. onViewCreated wires two spinners. The category spinner is
 * filled by updateCategories from Core.getLiveCategories. A selection in either spinner stores
 * categoryId or day and then calls updateData, which fetches Core.getCatchupByCategory and pushes
 * the result into the SlimAdapter. Each Rx subscription is kept in a field, so a new request
 * disposes of the previous one and onDestroyView disposes of both.
 */
package com.dravetro.dravetro.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.VodPlayerActivity
import com.dravetro.dravetro.adapter.CategorySpinnerAdapter
import com.dravetro.dravetro.utils.Prefs
import com.dravetro.dravetro.utils.SpacesItemDecoration
import com.brabetor.core.api.Core
import com.brabetor.core.common.Utils
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.data.Epg
import io.reactivex.disposables.Disposable
import net.idik.lib.slimadapter.SlimAdapter

class CatchupFragment: Fragment() {
    private var catDisposable: Disposable? = null
    private var disposable: Disposable? = null
    /**
     * Holds the position picked in the days spinner, starting at 0, and is passed unchanged as the
     * day argument of getCatchupByCategory.
     */
    private var day = 0
    /**
     * A value of -1 means no category has been chosen yet, and updateData does nothing while it
     * holds.
     */
    private var categoryId = -1

    /**
     * Read once on first use. A stored 12 gives "hh:mm a" (for example "03:05 PM"); anything else
     * gives "HH:mm" ("15:05"). Changing the preference later does not affect this instance.
     */
    internal val timeFormat by lazy { if (prefs.getTimeformat() == 12) "hh:mm a" else "HH:mm" }
    internal val user by lazy { Utils.getUserInfo() }
    internal val server by lazy { Utils.getServerInfo() }

    private val prefs: Prefs by lazy { Prefs(context) }
    private val catAdapter: CategorySpinnerAdapter by lazy { CategorySpinnerAdapter(context!!) }

    /**
     * Each row shows the channel name, the title and a range such as "01-02-23 15:05-16:00", where
     * only the start time carries the date.
     */
    private val adapter: SlimAdapter by lazy { SlimAdapter.create()
            .register<Epg>(R.layout.catchup_item){ data, injector ->
                injector.text(com.platinum.platinumotto.R.id.txtTitle, data.channel?.name)
                        .text(R.id.txtSubtitle, data.title)
                        .text(com.platinum.platinumotto.R.id.txtTime, "%s-%s".format(data.startTimestamp.formatToPattern("dd-MM-yy $timeFormat"), data.stopTimestamp.formatToPattern(timeFormat)))
                        .clicked(R.id.catchup_item) {
                            startActivity(
                                    Intent(context, VodPlayerActivity::class.java).apply {
                                        // The playable path is built from the server and user info
                                        // read once through Utils.
                                        putExtra("path", data.catchupUrl(server, user))
                                        putExtra("title", data.title)
                                        putExtra("type", VodPlayerActivity.TYPE_CATCHUP)
                                    }
                            )
                        }
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("categoryId", categoryId)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catchup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity is HomeActivity){
            (activity as HomeActivity).setAppTitle("CATCHUP")
            (activity as HomeActivity).showSettings(true)
        }

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen._3sdp)))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The listener is set before the adapter because a Spinner reports its initial selection,
        // position 0, once it has items. This means the first category is selected, and its data
        // loaded, without any user action.
        requireView().findViewById<AppCompatSpinner>(R.id.spnCategories).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) { }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                categoryId = catAdapter.getItem(position).categoryId
                updateData()
            }
        }

        requireView().findViewById<AppCompatSpinner>(R.id.spnCategories).adapter = catAdapter

        requireView().findViewById<AppCompatSpinner>(R.id.spnDays).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) { }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                day = position
                updateData()
            }
        }

        // Setting the adapter makes the days spinner report position 0 as well, which calls
        // updateData.
        requireView().findViewById<AppCompatSpinner>(R.id.spnDays).adapter = ArrayAdapter(context, R.layout.spinner_item, com.platinum.platinumotto.R.id.txtTitle, resources.getStringArray(R.array.days_array))

        updateCategories()
        // On a fresh view this call returns at once because categoryId is still -1; the first real
        // load comes from the category spinner's selection once categories arrive.
        updateData()
    }

    private fun updateCategories() {
        // Disposing of the earlier request stops an older category list from arriving after a
        // newer one.
        catDisposable?.dispose()
        catDisposable = Core.getLiveCategories(false, false)
                .subscribe({
                    // The list is cleared, refilled and then notified so the spinner redraws with
                    // exactly the latest categories.
                    catAdapter.clear()
                    catAdapter.addAll(it)
                    catAdapter.notifyDataSetChanged()
                }) { it.printStackTrace() }
    }

    private fun updateData() {
        if (categoryId == -1) return
        // When selections change quickly, only the result for the newest category and day pair
        // reaches the adapter.
        disposable?.dispose()
        disposable = Core.getCatchupByCategory(categoryId, day)
                .subscribe({
                    adapter.updateData(it)
                }){ it.printStackTrace() }
    }

    override fun onDestroyView() {
        // Both subscriptions are disposed of here so that no callback updates adapters after the
        // view is gone.
        disposable?.dispose()
        catDisposable?.dispose()

        super.onDestroyView()
    }
}
