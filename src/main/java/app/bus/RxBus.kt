package app.bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** App-wide events: what one part publishes, every listener of its type receives. */
object RxBus {
    private val events = PublishSubject.create<Any>()

    fun publish(event: Any) = events.onNext(event)

    fun <T : Any> listen(type: Class<T>): Observable<T> = events.ofType(type)
}
