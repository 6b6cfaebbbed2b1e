package mvvm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.host.CommentHost
import app.mvvm.ScopeStage
import app.mvvm.ScopedDisposables
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** An observer that hands each value to [block]. */
fun <T> observerOf(block: (T) -> Unit): Observer<T> = Observer { block(it) }

/** Observes [data] for as long as [owner] lives. */
fun <T> observeLive(owner: LifecycleOwner, data: LiveData<T>, observer: Observer<T>) = data.observe(owner, observer)

/** Each value of [source] to [action] on the main thread until [scope] ends; failures go to [host]. */
fun <T : Any> subscribeIn(owner: ScopedDisposables, scope: ScopeStage, source: Observable<T>, action: (T) -> Unit, host: CommentHost) {
    owner.getDisposable(scope).add(source.observeOn(AndroidSchedulers.mainThread()).subscribe({ action(it) }, { host(it) }))
}

/** As [subscribeIn], for a stream of events (each a value to act on). */
fun <T : Any> subscribeEventsIn(owner: ScopedDisposables, scope: ScopeStage, source: Observable<T>, action: (T) -> Unit, host: CommentHost) =
    subscribeIn(owner, scope, source, action, host)
