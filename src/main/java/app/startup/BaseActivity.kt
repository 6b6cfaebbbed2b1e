package app.startup

import io.reactivex.Observable

import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.activity.BaseActionBarActivity

/**
 * The base of the home screens: the subscriptions that live while the screen is shown
 * ([compositeDisposable], released on pause by [releaseResources]).
 */
abstract class BaseActivity : BaseActionBarActivity() {

    protected val compositeDisposable = CompositeDisposable()

    protected open fun releaseResources() = compositeDisposable.clear()

    /** Follows [observable] while the screen lives; a failure goes to [onError]. */
    protected fun <T : Any> observeSafely(observable: Observable<T>, onNext: (T) -> Unit, onError: (Throwable) -> Unit) {
        compositeDisposable.add(observable.subscribe(onNext, onError))
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }
}
