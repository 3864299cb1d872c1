/*
 * Application subclass that creates one AppContainer in onCreate and holds a route string that is
 * kept visible across threads.
 */
package com.valvinor.finances.nativeapp

import android.app.Application
import com.valvinor.finances.nativeapp.data.AppContainer

class CopperApp : Application() {
    lateinit var container: AppContainer
        private set

    @Volatile
    var pendingRoute: String? = null

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
