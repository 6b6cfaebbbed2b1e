package app.billing

import java.util.concurrent.TimeUnit
import od.u_2

/**
 * Each returned function owns its own MulticastOperation, so only its own callers share results.
 */
fun <T : Any> (() -> u_2<T>).multicast(timeout: Long, timeUnit: TimeUnit) : () -> u_2<T> =
    MulticastOperation(this, timeout, timeUnit)
