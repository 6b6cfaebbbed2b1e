/*
 * Finds where a URL redirects. It opens one connection with automatic redirects off and reads the
 * Location header of a 301 or 302 response. Stored login credentials, when present, are sent as
 * custom headers. A caught exception, any other response code or a missing header yields the
 * original URI, and an opened connection is always disconnected. resolveRedirectAsync wraps this
 * blocking call in a Single on the IO scheduler.
 */
package app.network

import logging.AppLogger
import session.LoginDataVault
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

class RedirectHeadRequest(val loginDataVault: LoginDataVault) {

    fun resolveRedirect(original: URI): URI {
        var openedConnection: HttpURLConnection? = null
        try {
            val redirectUrl: URL = original.toURL()

            val connection = redirectUrl.openConnection() as HttpURLConnection
            openedConnection = connection

            loginDataVault.load()?.let {
                connection.setRequestProperty("X-Secret-Id", it.secretId)
                connection.setRequestProperty("X-Secret", it.secret)
            }

            connection.instanceFollowRedirects = false   // read the Location header instead of following it

            connection.connect()

            val responseCode = connection.responseCode

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                val location = connection.getHeaderField("Location") ?: return original

                val locationClean = location.replace("Location: ", "")

                AppLogger.info("RedirectHeadRequest", locationClean)

                // Resolving against the original turns a relative Location such as /a/b into an
                // absolute URI on the same host.
                return original.resolve(URI(locationClean))
            }


        } catch (e: MalformedURLException) {
            AppLogger.error("RedirectHeadRequest", e.message)
        } catch (f: IOException) {
            AppLogger.error("RedirectHeadRequest", f.message)
        }catch (g: URISyntaxException) {
            AppLogger.error("RedirectHeadRequest", g.message)
        } finally {
            openedConnection?.disconnect()
        }

        return original
    }

    fun resolveRedirectAsync(original: String): Single<String> {

        // URI.create runs inside the callable, so a malformed string becomes an error of the
        // Single rather than a throw.
        return Single.fromCallable { resolveRedirect(URI.create(original)).toString() }
                .subscribeOn(Schedulers.io())
    }

}
