// Stand-in for Google Play services' availability check (Google's Maven, which this machine can't
// reach, serves the real one): the device that the app runs on here has the services.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = SUCCESS

    companion object {
        const val SUCCESS = 0
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
