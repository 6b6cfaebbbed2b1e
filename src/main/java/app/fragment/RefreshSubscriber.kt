/*
 * Lets any implementer react to bus refresh events: subscribeToRefreshEvents stores a new bus
 * subscription through setSubscription, and clearSubscription disposes it and stores null.
 */
package app.fragment

import app.bus.RefreshEvent
import app.bus.RxBus
import logging.logError
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy

interface RefreshSubscriber {

    val subscription: Disposable?

    fun onRefreshEvent()

    fun setSubscription(disposable: Disposable?)

    /**
     * Registers bus listener on RefreshEvent, overrides subscription.
     */
    fun subscribeToRefreshEvents() {
        setSubscription(
            RxBus.listen(RefreshEvent::class.java)
                .subscribeBy(RefreshEventErrorHandler) {
                    onRefreshEvent()
                }
        )
    }

    /**
     * Disposes current subscription
    */
    fun clearSubscription() {
        // Does nothing on a null subscription, then stores null so later calls skip disposal.
        subscription?.dispose()
        setSubscription(null)
    }

    object RefreshEventErrorHandler : (Throwable) -> Unit {
        override fun invoke(th: Throwable) {
            // Errors are logged rather than passed to RxJava's global handler.
            logError(RefreshSubscriber::class, th, "WithRefreshEvent#subscribeToRefreshEvent")
        }
    }
}
