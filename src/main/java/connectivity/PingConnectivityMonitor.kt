package connectivity

import android.content.Context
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
        // Every network change triggers an internet check; switchMapSingle drops a check still
        // running when a newer change arrives.
        return ReactiveNetwork.observeNetworkConnectivity(context)
                .switchMapSingle {
                    val settings = InternetObservingSettings.builder()
                            .timeout(pingTimeUnit.toMillis(pingTimeout).toInt())
                            .build()
                    ReactiveNetwork.checkInternetConnectivity(settings)
                }
    }

    override fun waitForConnection(context: Context): Completable {
        // Completes on the first true value; if the stream ends without one, singleOrError signals
        // an error.
        return observeConnectivity(context)
                .filter { it }
                .take(1)
                .singleOrError()
                .ignoreElement()
    }
}
