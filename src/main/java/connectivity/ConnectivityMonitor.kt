package connectivity

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Context is passed per call, so implementations need not hold one between subscriptions.
 */
interface ConnectivityMonitor {
    /**
     * Observes network connectivity with the state changes
     */
    fun observeConnectivity(context: Context): Observable<Boolean>

    /**
     * Complete completable when network connected
     */
    fun waitForConnection(context: Context): Completable
}
