/*
 * Turns network state changes into reachability answers. Each change reported by ReactiveNetwork
 * starts a socket check against the host of the app's server URL. waitForConnection builds on that
 * stream and completes at the first positive answer.
 */
package connectivity

import android.content.Context
import android.net.Uri
import app.injection.NetworkModule
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.SocketInternetObservingStrategy
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class PingConnectivityMonitor(
    private val pingTimeout: Long,
    private val pingTimeUnit: TimeUnit
) : ConnectivityMonitor {
    override fun observeConnectivity(context: Context): Observable<Boolean> {
        return ReactiveNetwork.observeNetworkConnectivity(context)
                .switchMapSingle {
                    // the internet counts as reachable when the community's server is
                    val server = Uri.parse(NetworkModule.serverUrl(context))
                    // The port falls back to 443 when the URL has none, because Uri.getPort
                    // returns -1 in that case. The timeout is converted to milliseconds, so 30
                    // seconds becomes 30000.
                    val settings = InternetObservingSettings.builder()
                            .timeout(pingTimeUnit.toMillis(pingTimeout).toInt())
                            .host(server.host)
                            .port(if (server.port > 0) server.port else 443)
                            .strategy(SocketInternetObservingStrategy())
                            .build()
                    // Because switchMapSingle disposes an unfinished check when a newer network
                    // change arrives, a stale result never follows a fresh one.
                    ReactiveNetwork.checkInternetConnectivity(settings)
                }
    }

    /**
     * False answers are skipped, and the stream completes on the first true one. If the stream
     * ends without any true answer, singleOrError turns that into an error.
     */
    override fun waitForConnection(context: Context): Completable {
        return observeConnectivity(context)
                .filter { it }
                .take(1)
                .singleOrError()
                .ignoreElement()
    }
}
