/*
 * Builds the default monitor, whose socket checks time out after thirty seconds.
 */
package connectivity

import java.util.concurrent.TimeUnit

object ConnectivityMonitorFactory {
    fun createMonitor(): ConnectivityMonitor {
        return PingConnectivityMonitor(30, TimeUnit.SECONDS)
    }
}
