/*
 * Lets the user browse folders and save one as the recording path. The selected folder starts at
 * the stored recording path or the base path, and its subfolders fill the list. Tapping a row only
 * selects it; Open lists the selected folder's subfolders, Up moves to the parent, and Select
 * saves the selection and closes.
 */
package com.dravetro.dravetro.dialog

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Constants
import com.brabetor.core.common.Utils
import kotlinx.android.synthetic.main.file_picker_fragment.view.*
import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import java.io.File
import java.io.FileFilter

class FilePickerFragment : BaseDialogFragment() {
    var selectedItem: File? = null

    /**
     * Built on first use; each bind highlights the row whose absolute path equals the current
     * selection and shows every other row with the default background.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .register<File>(R.layout.file_item) { data, injector ->
                    injector.text(com.platinum.platinumotto.R.id.txtTitle, data.name)
                            .clicked(R.id.file_item, View.OnClickListener {
                                selectedItem = data
                                // Rebinds every row so the highlight leaves the old row and moves
                                // to the newly tapped one.
                                adapter.notifyDataSetChanged()
                            })
                            .with(R.id.file_item, IViewInjector.Action<View> { view ->

                                if (selectedItem?.absolutePath == data.absolutePath) {
                                    view.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                                } else {
                                    view.setBackgroundResource(R.drawable.spinner_bg)
                                }
                            })
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.file_picker_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        selectedItem = File(Utils.getRecordingPath() ?: Constants.BASE_PATH)
        view.recyclerFiles.layoutManager = LinearLayoutManager(context)
        view.recyclerFiles.adapter = adapter

        updateData()

        view.btnOpen.setOnClickListener {
            updateData()
        }

        view.btnUp.setOnClickListener {
            // At the root the parent is null, so the next listing falls back to the stored path
            // while the path label goes blank.
            selectedItem = selectedItem?.parentFile
            updateData()
        }

        view.btnSelect.setOnClickListener {
            // Saves the selected row even if it was never opened; with none (up from the root) the
            // stored path stays.
            Utils.setRecordingPath(selectedItem?.path ?: Utils.getRecordingPath())
            dismiss()
        }
    }

    private fun updateData() {
        val folder =
                (if (selectedItem == null) (Utils.getRecordingPath()
                        ?: Constants.BASE_PATH) else selectedItem!!.path)

        // `listFiles` gives null when the path is not a readable directory, so the list empties
        // instead of failing.
        val files = File(folder).listFiles(FileFilter { file ->
            file.isDirectory
        }) ?: arrayOf()

        adapter.updateData(files.toMutableList())
        // Needs the view to exist, so this only runs after `onViewCreated`.
        view!!.txtPath.text = selectedItem?.path
    }
}
