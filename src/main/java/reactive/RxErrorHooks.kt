package reactive

/**
 * Routes the errors that RxJava 2 and 3 cannot deliver to a subscriber to one handler.
 */
object RxErrorHooks {
    fun setErrorHandler(handler: (Throwable) -> Unit) {
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setErrorHandler { handler(it) }
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { handler(it) }
    }
}
