package app.network

import android.content.Context
import android.net.ConnectivityManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Whether [error] is a failure to reach the backend (no connection, a timeout), not the backend's answer. */
fun isNetworkError(error: Throwable): Boolean = error is java.io.IOException

/**
 * Whether the device can reach the network.
 */
class DeviceHelper @Inject constructor(@ApplicationContext private val context: Context) {

    val isOnline: Boolean get() = NetworkChecker.isConnected(context)

    object NetworkChecker {
        /** True when the device has a connected network. */
        @Suppress("DEPRECATION")
        fun isConnected(context: Context): Boolean =
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

        fun isNetworkAvailable(context: Context): Boolean = isConnected(context)

        fun isAvailable(context: Context): Boolean = isConnected(context)
    }

    companion object {
        fun isConnected(context: Context): Boolean = NetworkChecker.isConnected(context)
    }
}
