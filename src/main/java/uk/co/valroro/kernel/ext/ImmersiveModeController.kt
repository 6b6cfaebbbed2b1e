package uk.co.valroro.kernel.ext

import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.ext.setLightSystemBarsForController
import ne.d_2
import od.u_2
import rd.a_2
import sd.b_2
import java.util.concurrent.TimeUnit

class ImmersiveModeController(
    private val delay: Long,
    private val timeUnit: TimeUnit,
    private val windowInsetsControllerCompat: WindowInsetsControllerCompat
) : LifecycleEventObserver {

    private val disposables = b_2()

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Resume passes true and pause passes false. All other lifecycle events are ignored.
        if (event == Lifecycle.Event.ON_RESUME) {
            runAfterDelay { windowInsetsControllerCompat.setLightSystemBarsForController(true) }
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            runAfterDelay { windowInsetsControllerCompat.setLightSystemBarsForController(false) }
        }
    }

    fun runAfterDelay(function: () -> Unit) {
        // A delay that truncates to zero milliseconds runs the function synchronously, e.g. 500
        // MICROSECONDS becomes 0 ms and runs immediately.
        if (timeUnit.toMillis(delay) == 0L) {
            function()
        } else {
            disposables.e()
            // timer on the main thread, subscribed with only a success callback
            val timer = u_2.A(delay, timeUnit)
                .t(a_2.a())
            ne.a_2.a(d_2.k(timer, null, { function() }, 1, null), disposables)
        }
    }
}
