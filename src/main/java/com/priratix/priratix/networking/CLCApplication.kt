/*
 * Sets up the networking singleton once at app start, before any request.
 */
package com.priratix.priratix.networking

import android.app.Application

class CLCApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        WebserviceManager.initialize(this)
    }
}
