/*
 * Decides where the app starts. With a saved username, password and server, it logs in again in
 * the background and opens HomeActivity; otherwise it opens LoginActivity. The login call runs on
 * the io scheduler and its result is handled on the main thread. A rejected account or a failed
 * request also sends the user to LoginActivity. Every path that leaves calls finish, so this
 * screen is not kept on the back stack.
 */
package com.dravetro.dravetro.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.dravetro.dravetro.R
import com.brabetor.core.api.XCodesAdapter
import com.brabetor.core.common.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val userInfo = Utils.getUserInfo()

        if (userInfo.username.isNotEmpty() && userInfo.password.isNotEmpty() && Utils.getServer().isNotEmpty()){

            val apiService = XCodesAdapter.create(Utils.getServer(), userInfo.username, userInfo.password)
            apiService
                .login()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // This inner userInfo is the one the server returned, not the saved one; if
                    // the response carries none, neither branch runs and this screen stays open.
                    it.userInfo?.let { userInfo ->
                        if (userInfo.auth == 0 || userInfo.status != "Active")
                        {
                            Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG).show()
                            val intent = Intent(this, LoginActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                        else
                        {
                            // Saving the fresh account and server details lets later screens read
                            // them back through Utils, as the player screen does.
                            Utils.saveUserInfo(userInfo)
                            Utils.saveServerInfo(it.serverInfo!!)
                            val intent = Intent(this, HomeActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                }, {
                    // An unreachable server leads to the login screen too, where the user can retry.
                    it.printStackTrace()
                    Toast.makeText(this, "Login Failed: ${it.message}", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                })

        } else {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }

    }
}
