package app.billing

import android.util.Log
import ne.j
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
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
    private val requests = PublishSubject.M0<String>()

    private val responses = BehaviorSubject.M0<Result<T>>()

    private var subscription: Disposable = Disposables.a()

    init {
        // Failures of origin are wrapped as Result.failure before reaching responses, so callers
        // receive them as values rather than as a broken stream.
        subscription = requests
            .C { log("Requesting resource id=$it") }
            .D0(timeout, timeUnit)
            .C { log("Received resource id=$it") }
            .A0 { id ->
                origin()
                    .h { log("Executing operation for resource id=$id") }
                    .i { log("Succeed to execute operation for resource id=$id") }
                    .g { log("Failed to execute operation for resource id=$id") }
                    .s { t -> Result.success(t) }
                    .u { th -> Single.r(Result.failure<T>(th)) }
                    .i { responses.e(it) }
                    .s { id }
            }
            .A { Log.e(TAG, "Failed processing request", it) }
            .j0 { _ -> Observable.b0(generateID()) }
            .j({ Log.e(TAG, "Failed to recover", it) })
    }

    /**
     * Every call pushes a fresh request ID and takes one Result from the shared responses.
     */
    override fun invoke(): Single<T> {
        log("Was called $this")
        return responses
            .D { requests.e(generateID()) }
            .B0(1)
            .L()
            .l { res ->
                val exception = res.exceptionOrNull()
                // Turns the shared Result back into an error or a value for this caller.
                if (null != exception) Single.j<T>(exception) else Single.r(res.getOrThrow())
            }
            .g {}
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
