package com.facebook.appevents

import android.app.Application
import android.util.Log

/** Stand-in for the Facebook SDK's AppEventsLogger: app events stay on the device, in the log. */
class AppEventsLogger private constructor() {
    companion object {
        @JvmStatic
        fun activateApp(application: Application) {
            Log.i("AppEventsLogger", "App activated: ${application.packageName}")
        }
    }
}
