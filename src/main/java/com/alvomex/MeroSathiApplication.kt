package com.alvomex

import android.app.Application
import android.content.Context
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

/**
 * The app's Application: keeps the application context for the code that reads it statically, and
 * starts what the libraries' manifest providers would start (FirebaseApp, the Facebook SDK).
 */
class MeroSathiApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        FirebaseApp.initializeApp(this)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
    }

    companion object {
        lateinit var context: Context

        @JvmName("applicationContext")
        fun getContext(): Context = context
    }
}
