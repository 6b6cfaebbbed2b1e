package app.callback

/** Hands on one result. */
fun interface Callback<T> {
    fun call(result: T)
}
