/*
 * A base activity that keeps the Permiso permission helper bound to the activity created or
 * resumed most recently, and passes permission results on to it.
 */
package com.dravetro.dravetro.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.greysonparrelli.permiso.Permiso

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Permiso.getInstance().setActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // The helper is bound again on resume because another activity may have taken it while
        // this one was in the background.
        Permiso.getInstance().setActivity(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // super still hands fragment requests (SettingsFragment's folder picker) to their fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults)
    }
}
