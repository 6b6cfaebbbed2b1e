/*
 * Toggles the light system bars of one window-insets controller as a lifecycle observer, passing
 * true on resume and false on pause, each after a configurable delay. Because runAfterDelay clears
 * the CompositeDisposable before adding a timer, at most one timer is pending at a time, so a
 * newer request cancels an older one.
 */
package uk.co.valroro.kernel.ext

import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.ext.setLightSystemBarsForController
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

class ImmersiveModeController(
    private val delay: Long,
    private val timeUnit: TimeUnit,
    private val windowInsetsControllerCompat: WindowInsetsControllerCompat
) : LifecycleEventObserver {

    private val disposables = CompositeDisposable()

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Resume passes true and pause passes false. Destroy cancels any pending timer; all other
        // lifecycle events are ignored.
        if (event == Lifecycle.Event.ON_RESUME) {
            runAfterDelay { setLightSystemBarsForController(windowInsetsControllerCompat, true) }
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            runAfterDelay { setLightSystemBarsForController(windowInsetsControllerCompat, false) }
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            disposables.clear()
        }
    }

    fun runAfterDelay(function: () -> Unit) {
        // A delay that converts to under one millisecond, such as 500 microseconds, becomes 0 here
        // and runs the action at once on the calling thread.
        if (timeUnit.toMillis(delay) == 0L) {
            function()
        } else {
            // Dropping a still-pending timer means a quick pause after resume applies only the
            // pause value.
            disposables.clear()
            // timer on the main thread, subscribed with only a success callback
            val timer = Single.timer(delay, timeUnit)
                .observeOn(AndroidSchedulers.mainThread())
            timer.subscribeBy(onSuccess = { function() }).addTo(disposables)
        }
    }
}
