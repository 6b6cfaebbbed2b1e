package app.bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** App-wide events: what one part publishes, every listener of its type receives. */
object RxBus {
    private val events = PublishSubject.create<Any>()

    fun publish(event: Any) = events.onNext(event)

    fun <T : Any> listen(type: Class<T>): Observable<T> = events.ofType(type)

    /** The sign-ins, on RxJava 2 as the comments' view model listens. */
    @JvmName("listenLogins")
    fun listen(type: Class<LoginEvent>): io.reactivex.Observable<LoginEvent> =
        io.reactivex.Observable.create { emitter -> emitter.setDisposable(listen<LoginEvent>(type).subscribe(emitter::onNext).let { d -> io.reactivex.disposables.Disposables.fromAction(d::dispose) }) }
}
