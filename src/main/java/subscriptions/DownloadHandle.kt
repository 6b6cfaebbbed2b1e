package subscriptions

import io.reactivex.rxjava3.disposables.Disposable

/** A row's subscription to download updates, cancelled when the row shows another track. */
class DownloadHandle(private val disposable: Disposable) {
    fun cancel() = disposable.dispose()
}
