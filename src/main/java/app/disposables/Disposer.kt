/*
 * Collects RxJava subscriptions in the implementer's CompositeDisposable so they can be dropped
 * together.
 */
package app.disposables

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

interface Disposer {

    fun addDisposables(vararg disposable: Disposable) {
        trash.addAll(*disposable)
    }
    /**
     * clear() disposes every added item but leaves the container usable for new ones.
     */
    fun clearDisposables() = trash.clear()

    companion object {
        fun create(): Disposer {
            return DisposerImpl()
        }
    }

    val trash: CompositeDisposable

}
