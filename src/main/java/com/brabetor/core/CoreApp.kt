/*
 * Application subclass that initializes Realm and Utils when the process starts, then installs a
 * global RxJava error handler that prints stack traces.
 */
package com.brabetor.core

import android.app.Application
import com.brabetor.core.common.Utils
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm

open class CoreApp : Application() {

    override fun onCreate() {
        super.onCreate()

        Realm.init(this)
        Utils.init(this)
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
    }

}
