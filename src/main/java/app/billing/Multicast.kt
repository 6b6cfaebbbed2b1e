/*
 * Wraps a Single-producing function so nearby calls share one execution.
 */
package app.billing

import java.util.concurrent.TimeUnit
import io.reactivex.Single

fun <T : Any> (() -> Single<T>).multicast(timeout: Long, timeUnit: TimeUnit) : () -> Single<T> =
    MulticastOperation(this, timeout, timeUnit)
