/*
 * Shows the settings screen, sets the host's title when the host is a HomeActivity, and wires six
 * option rows to focus handlers and click handlers. Five rows open their dialog fragment directly
 * through the fragment manager. The folder row first checks both storage permissions. If either is
 * missing, it requests both with request code 100, and onRequestPermissionsResult, matching that
 * same code, opens the file picker only when both are granted, otherwise showing a toast.
 */
package com.dravetro.dravetro.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.dravetro.dravetro.R
import com.dravetro.dravetro.activity.HomeActivity
import com.dravetro.dravetro.dialog.AutomationFragment
import com.dravetro.dravetro.dialog.FilePickerFragment
import com.dravetro.dravetro.dialog.FragmentTimeshift
import com.dravetro.dravetro.dialog.ParentalFragment
import com.dravetro.dravetro.dialog.StreamFormatDialog
import com.dravetro.dravetro.dialog.TimeFormatFragment
import com.dravetro.dravetro.utils.scaler

class SettingsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title and header calls run only under a HomeActivity host, so any other host skips
        // them instead of failing on the cast.
        if (activity is HomeActivity) {
            (activity as HomeActivity).setAppTitle("Settings")
            (activity as HomeActivity).showSettings(false)
        }
        // onViewCreated runs after onCreateView has returned the inflated layout, so this.view is
        // set here and the !! does not throw.
        this.view!!.findViewById<Button>(R.id.btnBack).setOnClickListener {
            activity?.onBackPressed()
        }

        // Options grow while they have focus
        this.view!!.findViewById<LinearLayout>(R.id.btnParentalControl).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.2f)
            }
        this.view!!.findViewById<LinearLayout>(R.id.btnStreamFormat).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.2f)
            }
        this.view!!.findViewById<LinearLayout>(R.id.btnTimeFormat).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.2f)
            }
        this.view!!.findViewById<LinearLayout>(R.id.btnEpgTimeLine).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.2f)
            }
        this.view!!.findViewById<LinearLayout>(R.id.btnAutomation).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.2f)
            }
        this.view!!.findViewById<LinearLayout>(R.id.btnSelectFolder).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                scaler(v, hasFocus, 1.2f)
            }



        // Each click builds a new dialog instance and shows it with a null tag, so no later code
        // looks it up by tag.
        this.view!!.findViewById<LinearLayout>(R.id.btnParentalControl).setOnClickListener {
            ParentalFragment().show(
                fragmentManager, null
            )
        }

        this.view!!.findViewById<LinearLayout>(R.id.btnStreamFormat).setOnClickListener {
            StreamFormatDialog().show(
                fragmentManager, null
            )
        }

        this.view!!.findViewById<LinearLayout>(R.id.btnTimeFormat).setOnClickListener {
            TimeFormatFragment().show(
                fragmentManager, null
            )
        }

        this.view!!.findViewById<LinearLayout>(R.id.btnEpgTimeLine).setOnClickListener {
            FragmentTimeshift().show(
                fragmentManager, null
            )
        }

        this.view!!.findViewById<LinearLayout>(R.id.btnAutomation).setOnClickListener {
            AutomationFragment().show(
                fragmentManager, null
            )
        }



        this.view!!.findViewById<LinearLayout>(R.id.btnSelectFolder).setOnClickListener {
            // Missing either permission triggers a request for both, so the picker opens from here
            // only when read and write are both already granted.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED){
                // Calling the fragment's own requestPermissions routes the answer to this
                // fragment's onRequestPermissionsResult. The code 100 must stay equal to the check
                // in that method.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    100
                )
            }else{
                FilePickerFragment().show(
                    fragmentManager, null
                )
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results with any other request code are ignored without a message.
        if (requestCode==100){
            // grantResults follows the order of the requested array, so index 0 is the write
            // permission and index 1 is the read permission. A cancelled request can give an empty
            // array, which fails the size check and falls to the toast.
            if (grantResults.size >= 2 && grantResults[0]== PackageManager.PERMISSION_GRANTED && grantResults[1]== PackageManager.PERMISSION_GRANTED){
                FilePickerFragment().show(
                    fragmentManager, null
                )
            }else{
                // Denying either permission ends here, and the user must click the folder row
                // again to be asked once more.
                Toast.makeText(context,"You can not use recording feature without these permissions",Toast.LENGTH_LONG).show()
            }
        }
    }
}
