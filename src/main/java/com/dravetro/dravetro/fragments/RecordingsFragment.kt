/*
 * Shows the user's recordings as a vertical list of Epg entries and opens a chosen one in
 * VodPlayerActivity. onViewCreated sets the host title, the back button and the RecyclerView,
 * attaches the adapter, then calls updateData. updateData subscribes to Core.getRecordings and
 * pushes each emitted list into the adapter. The single disposable field holds the current
 * subscription, so a new load replaces the old one. Each row binds the channel, title, date and
 * icon, and its click handler checks the recording file before playback starts.
 */
package com.dravetro.dravetro.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import android.content.Intent
import com.bumptech.glide.Glide
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.activity.VodPlayerActivity
import com.dravetro.dravetro.utils.SpacesItemDecoration
import com.dravetro.dravetro.utils.isValidFile
import com.dravetro.dravetro.utils.scaler
import com.brabetor.core.api.Core
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.data.Epg
import io.reactivex.disposables.Disposable
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

class RecordingsFragment : Fragment() {

    private var disposable: Disposable? = null


    /**
     * Built on first access, which happens in onViewCreated. Each Epg is bound into recording_item
     * by the injector below.
     */
    private val adapter by lazy {
        SlimAdapter.create()
            .register<Epg>(
                R.layout.recording_item,
                SlimInjector<Epg> { data, injector ->
                    val channel = data.channel
                    // The title line shows the channel name, not the programme. The programme
                    // title goes in the subtitle, and the time line shows only the start date,
                    // formatted with this pattern.
                    injector.text(com.platinum.platinumotto.R.id.txtTitle, channel?.name)
                        .text(R.id.txtSubtitle, data.title)
                        .text(
                            com.platinum.platinumotto.R.id.txtTime,
                            data.startTimestamp.formatToPattern("EEEEE dd MMM yyyy")

                        )
                        .with<View>(com.platinum.platinumotto.R.id.imgIcon, IViewInjector.Action<View> {
                            val icon = it as ImageView
                            // The icon URL comes from the row's channel. Passing the ImageView to
                            // Glide.with ties the load to that view.
                            Glide.with(icon).load(data.channel?.streamIcon).into(icon)

                        })
                        .with<View>(R.id.recording_item, IViewInjector.Action<View> {
                            // A missing path, or one that fails isValidFile, shows the toast.
                            it.setOnClickListener { _ ->
                                if (data.recordingPath?.isValidFile() != true) {
                                    Toast.makeText(
                                        context,
                                        "File doesn't exist or not recorded yet",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    val intent =
                                        Intent(context, VodPlayerActivity::class.java)
                                    // The player receives the file path, the title and the
                                    // TYPE_RECORDING marker under these extra keys.
                                    intent.putExtra("path", data.recordingPath)

                                    intent.putExtra("title", data.title )
                                    intent.putExtra("type", VodPlayerActivity.TYPE_RECORDING)
                                    startActivity(intent)
                                }
                            }
                            // Both gaining and losing focus go through scaler with a factor of
                            // 1.1f, so a focused row is enlarged when moving through the list.
                            it.setOnFocusChangeListener { v, hasFocus ->
                                scaler(v, hasFocus, 1.1f)
                            }
                        })
                }
            )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title and settings button are only set when the host is HomeActivity. Other hosts
        // are left unchanged.
        if (activity is HomeActivity) {
            (activity as HomeActivity).setAppTitle("RECORDINGS")
            (activity as HomeActivity).showSettings(true)

        }
        requireView().findViewById<Button>(R.id.btnBack)
            .setOnClickListener {
                activity?.onBackPressed()
            }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        // This gap, resolved to whole pixels, is applied between rows by SpacesItemDecoration.
        val verticalSmall = resources.getDimensionPixelOffset(R.dimen._4sdp)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SpacesItemDecoration(verticalSmall))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Inside apply, a bare adapter would mean the RecyclerView's own property. The
            // qualifier reaches the fragment's lazy SlimAdapter instead.
            adapter = this@RecordingsFragment.adapter
        }
        updateData()

    }

    private fun updateData() {
        // Ends any earlier subscription first, so two loads never feed the same list.
        disposable?.dispose()
        disposable = Core.getRecordings().subscribe(
            {
                adapter.updateData(it)
            }, {
                // A failed load is only printed. The list keeps whatever it showed before.
                it.printStackTrace()
            })
    }

}
