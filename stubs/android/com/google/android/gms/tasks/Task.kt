// Stand-in for Google Play services' Task (Google's Maven, which this machine can't reach, serves
// the real one): a result that is known at once, handed to the listeners as they are added.
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(private val value: T?, private val failure: Exception?) {
    fun isSuccessful(): Boolean = failure == null

    fun getResult(): T? = failure?.let { throw IllegalStateException(it) } ?: value

    fun getException(): Exception? = failure

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { failure?.let(listener::onFailure) }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }

    companion object {
        @JvmStatic
        fun <T> forResult(value: T): Task<T> = Task(value, null)

        @JvmStatic
        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
