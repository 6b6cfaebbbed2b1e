/*
 * Treats any IOException, including UnknownHostException, as a network failure.
 */
package app.network

import java.io.IOException
import java.net.UnknownHostException

val Throwable.isNetworkError: Boolean
    get() = this is IOException || this is UnknownHostException
