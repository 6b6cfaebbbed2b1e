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
        try {
            val redirectUrl: URL = original.toURL()

            val connection = redirectUrl.openConnection() as HttpURLConnection

            loginDataVault.load()?.let {
                connection.setRequestProperty("X-Secret-Id", it.secretId)
                connection.setRequestProperty("X-Secret", it.secret)
            }

            connection.instanceFollowRedirects = false   // read the Location header instead of following it

            connection.connect()

            val responseCode = connection.responseCode

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                val location = connection.getHeaderField("Location")

                val locationClean = location.replace("Location: ", "")

                AppLogger.info("RedirectHeadRequest", locationClean)

                return URI(locationClean)
            }


        } catch (e: MalformedURLException) {
            AppLogger.error("RedirectHeadRequest", e.message)
        } catch (f: IOException) {
            AppLogger.error("RedirectHeadRequest", f.message)
        }catch (g: URISyntaxException) {
            AppLogger.error("RedirectHeadRequest", g.message)
        }

        return original
    }

    fun resolveRedirectAsync(original: String): Single<String> {

        return Single.fromCallable { resolveRedirect(URI.create(original)).toString() }
                .subscribeOn(Schedulers.io())
    }

}
