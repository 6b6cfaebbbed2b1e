/*
 * Wires Rx subjects and LiveData into a ScopedDisposables owner: every Rx subscription is
 * delivered on the Android main thread and added to the CompositeDisposable for its ScopeStage, so
 * disposeScope for that stage cancels it, while errors go to the CommentHost instead of crashing
 * the stream.
 */
package app.mvvm

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.host.CommentHost
import io.reactivex.subjects.Subject
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlin.reflect.KFunction1

fun <T> ScopedDisposables.subscribeWithTimeout(
  scope: ScopeStage,
  subject: Subject<T>,
  call: KFunction1<T, Unit>,
  timeout: Long,
  messagePipe: CommentHost
) {
  // At most one value per timeout (milliseconds) gets through; failures go to messagePipe.
  getDisposable(scope).add(subject.throttleFirst(timeout, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({ call(it) }, { messagePipe(it) }))
}

/**
 * Same as subscribeCall but takes a plain lambda, so callers can pass any closure instead of a
 * function reference.
 */
fun <T> ScopedDisposables.subscribe(
  scope: ScopeStage,
  subject: Subject<T>,
  action: (T) -> Unit,
  observer: CommentHost
) {
  getDisposable(scope).add(subject.observeOn(AndroidSchedulers.mainThread()).subscribe({ action(it) }, { observer(it) }))
}

fun <T> ScopedDisposables.subscribeCall(
  scope: ScopeStage,
  subject: Subject<T>,
  call: KFunction1<T, Unit>,
  messagePipe: CommentHost
) {
  getDisposable(scope).add(subject.observeOn(AndroidSchedulers.mainThread()).subscribe({ call(it) }, { messagePipe(it) }))
}

fun <T> ScopedDisposables.observeField(field: LiveData<T>, observer: Observer<T>) {
  field.observe(lifecycleOwner, observer)
}

fun <T> observerOf(call: KFunction1<@ParameterName(name = "arg") T, Unit>): Observer<T> {
  // Null values, such as from a LiveData set to null, are skipped rather than passed to call.
  return Observer { if (it != null) call(it) }
}

fun booleanObserver(call: KFunction1<@ParameterName(name = "arg") Boolean, Unit>, default: Boolean): Observer<Boolean> {
  // Null becomes default, so call always receives a Boolean.
  return Observer { call(it ?: default) }
}

/** The composer's form of [subscribeCall]: each value of [source] to [call] until [scope] ends; failures go to [messagePipe]. */
fun <T : Any> subscribeCall(owner: ScopedDisposables, scope: ScopeStage, source: io.reactivex.Observable<T>, call: KFunction1<T, Unit>, messagePipe: CommentHost) {
  owner.getDisposable(scope).add(source.observeOn(AndroidSchedulers.mainThread()).subscribe({ call(it) }, { messagePipe(it) }))
}
