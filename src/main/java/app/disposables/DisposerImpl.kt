/*
 * Gathers subscriptions in one CompositeDisposable, [trash], for clearing together.
 */
package app.disposables

import io.reactivex.disposables.CompositeDisposable

class DisposerImpl : Disposer {
    override val trash = CompositeDisposable()
}
