/*
 * The login screen. It checks that the server, username and password are filled in and that the
 * server is a valid URL, then logs in through XCodesAdapter on an IO thread and handles the reply
 * on the main thread. For an accepted account, it stores the server URL, user info and server info
 * through Utils, opens HomeActivity and finishes, so back does not return here. Any other outcome
 * shows a toast.
 */
package com.dravetro.dravetro.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.dravetro.dravetro.R
import com.dravetro.dravetro.utils.Constants
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Utils
import com.brabetor.core.common.isValidUrl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etServer.hint = Constants.BASE_URL

        btnLogin.setOnClickListener {
            val server = etServer.text.toString().trim()
            val username = etUsername.text.toString().trim()
            // The password is not trimmed, so leading or trailing spaces are sent exactly as
            // typed.
            val password = etPassword.text.toString()
            if (server.isEmpty() || username.isEmpty() || password.isEmpty() || !server.isValidUrl()) {
                Toast.makeText(this, "Please enter a valid server URL, username and password", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Retrofit needs the base URL to end with '/'.
            val url = if (server.endsWith("/")) server else "$server/"
            XCodesAdapter.create(url, username, password)
                .login()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Same rule as MainActivity: auth 0 or any status other than "Active" is rejected.
                    val userInfo = it.userInfo
                    val serverInfo = it.serverInfo
                    // Missing user or server info also counts as a failure; for example, auth 1
                    // with status "Expired" shows Login Failed.
                    if (userInfo == null || serverInfo == null || userInfo.auth == 0 || userInfo.status != "Active") {
                        Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG).show()
                    } else {
                        // These are saved only on success, so a failed attempt leaves any earlier
                        // login in place.
                        Utils.setServer(url)
                        Utils.saveUserInfo(userInfo)
                        Utils.saveServerInfo(serverInfo)
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                }, {
                    it.printStackTrace()
                    Toast.makeText(this, "Login Failed: ${it.message}", Toast.LENGTH_LONG).show()
                })
        }
    }
}
