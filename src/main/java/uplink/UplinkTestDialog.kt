package uplink

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import bandwidth.BandwidthSubject
import dagger.hilt.android.AndroidEntryPoint
import uk.co.valroro.domain.livechat.ArtistBroadcastActivity2
import uk.co.valroro.domain.livechat.ArtistBroadcastActivity2.ConnectionStatus
import uk.co.valroro.lippert.R
import javax.inject.Inject

/**
 * Measures the uplink before a broadcast: it reads the app's best sending speed for a few seconds,
 * then shows how good the connection is (the broadcast screen's applyConnectionStatus, which lets a
 * broadcast start on an average or good one) and ends the screen's test.
 */
@AndroidEntryPoint(DialogFragment::class)
class UplinkTestDialog : Hilt_UplinkTestDialog() {
    @Inject lateinit var bandwidthSubject: BandwidthSubject

    private val handler = Handler(Looper.getMainLooper())
    private var best = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_uplink_test, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bandwidthSubject.kbpsLiveData().observe(viewLifecycleOwner) { best = maxOf(best, it) }
        view.findViewById<View>(R.id.uplink_close).setOnClickListener { dismiss() }
        handler.postDelayed({ finishTest(view) }, TEST_MILLIS)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun finishTest(view: View) {
        val activity = activity as? ArtistBroadcastActivity2 ?: return
        val status = when {
            best < ArtistBroadcastActivity2.getPoorBandwidthThreshold() -> ConnectionStatus.POOR
            best < AVERAGE_KBPS -> ConnectionStatus.AVERAGE
            else -> ConnectionStatus.GOOD
        }
        activity.uplinkTestRunning = false
        activity.applyConnectionStatus(true, status, view.findViewById<TextView>(R.id.uplink_status), view.findViewById<TextView>(R.id.uplink_status2))
    }

    private companion object {
        const val TEST_MILLIS = 3000L
        const val AVERAGE_KBPS = 256
    }
}
