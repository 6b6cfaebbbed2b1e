package app.billing

import android.util.Log
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.Completable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Shares a single execution of [origin] between calls that arrive close together.
 * Requests are coalesced over the given time window, and every caller waiting at that
 * moment receives the same result.
 */
class MulticastOperation<T : Any>(
    private val origin: () -> Single<T>,
    timeout: Long,
    timeUnit: TimeUnit
) : () -> Single<T> {

    /**
     * Each element is a request ID built by generateID, so every call emits a distinct value.
     */
    private val requests = PublishSubject.create<String>()

    private val responses = PublishSubject.create<Result<T>>()

    /** The last result and when it came: a call inside the window, whose request is throttled, takes it. */
    @Volatile
    private var last: Pair<Long, Result<T>>? = null

    private val windowMillis = timeUnit.toMillis(timeout)

    private var subscription: Disposable = Disposables.disposed()

    init {
        // Failures of origin are wrapped as Result.failure before reaching responses, so callers
        // receive them as values rather than as a broken stream.
        subscription = requests
            .doOnNext { log("Requesting resource id=$it") }
            .throttleFirst(timeout, timeUnit)
            .doOnNext { log("Received resource id=$it") }
            .switchMapSingle { id ->
                origin()
                    .doOnSubscribe { log("Executing operation for resource id=$id") }
                    .doOnSuccess { log("Succeed to execute operation for resource id=$id") }
                    .doOnError { log("Failed to execute operation for resource id=$id") }
                    .map { t -> Result.success(t) }
                    .onErrorResumeNext { th: Throwable -> Single.just(Result.failure<T>(th)) }
                    .doOnSuccess { last = System.currentTimeMillis() to it; responses.onNext(it) }
                    .map { id }
            }
            .doOnError { Log.e(TAG, "Failed processing request", it) }
            .onErrorResumeNext { _: Throwable -> Observable.just(generateID()) }
            .subscribeBy({ Log.e(TAG, "Failed to recover", it) })
    }

    /**
     * A call inside the window takes the last result; any other pushes a fresh request ID and takes
     * the next Result from the shared responses.
     */
    override fun invoke(): Single<T> {
        log("Was called $this")
        val recent = last?.takeIf { System.currentTimeMillis() - it.first < windowMillis }?.second
        return (recent?.let { Observable.just(it) } ?: responses
            .mergeWith(Completable.fromAction { requests.onNext(generateID()) }))
            .take(1)
            .firstOrError()
            .flatMap { res ->
                val exception = res.exceptionOrNull()
                // Turns the shared Result back into an error or a value for this caller.
                if (null != exception) Single.error<T>(exception) else Single.just(res.getOrThrow())
            }
            .doOnError {}
    }

    /**
     * Millisecond time plus a random UUID, so two calls in the same millisecond still get
     * different IDs.
     */
    private fun generateID() = "${System.currentTimeMillis()} ${UUID.randomUUID()}"

    private companion object {
        private const val TAG = "MulticastOperation"

        // Debug tracing that produces no output.
        private fun log(message: String) {}
    }
}
