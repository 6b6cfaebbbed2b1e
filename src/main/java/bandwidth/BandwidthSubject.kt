package bandwidth

import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import javax.inject.Inject
import javax.inject.Singleton

/**
 * How fast the device sends, in kilobits a second: read from its sent bytes once a second while
 * anything observes it.
 */
@Singleton
class BandwidthSubject @Inject constructor() {
    private val kbps = object : LiveData<Long>() {
        private val handler = Handler(Looper.getMainLooper())
        private var lastBytes = -1L
        private val tick = object : Runnable {
            override fun run() {
                val bytes = TrafficStats.getTotalTxBytes().coerceAtLeast(0)
                if (lastBytes >= 0) value = (bytes - lastBytes) * 8 / 1000
                lastBytes = bytes
                handler.postDelayed(this, 1000)
            }
        }

        override fun onActive() = tick.run()

        override fun onInactive() {
            handler.removeCallbacks(tick)
            lastBytes = -1
        }
    }

    fun kbpsLiveData(): LiveData<Long> = kbps
}

/** What the app has sent and received so far, for the broadcast screen's debug line. */
object NetStatsFormatter {
    fun format(context: Context): CharSequence {
        val uid = context.applicationInfo.uid
        return "tx ${TrafficStats.getUidTxBytes(uid).coerceAtLeast(0) / 1024} KB · rx ${TrafficStats.getUidRxBytes(uid).coerceAtLeast(0) / 1024} KB"
    }
}
