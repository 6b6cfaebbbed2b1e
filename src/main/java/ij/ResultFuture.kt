package ij

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/** A result that arrives later: completed with a value or failed with an error, once. */
class ResultFuture<T> {
    private val future = CompletableFuture<T>()

    fun complete(value: T) {
        future.complete(value)
    }

    fun fail(error: Throwable) {
        future.completeExceptionally(error)
    }

    /** Waits for the result; a failure is thrown as it was given. */
    fun get(): T = try {
        future.get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }
}
