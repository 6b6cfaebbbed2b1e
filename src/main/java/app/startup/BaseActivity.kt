package app.startup

import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.activity.BaseActionBarActivity

/**
 * The base of the home screens: the subscriptions that live while the screen is shown
 * ([compositeDisposable], released on pause by [releaseResources]).
 */
abstract class BaseActivity : BaseActionBarActivity() {

    protected val compositeDisposable = CompositeDisposable()

    protected fun releaseResources() = compositeDisposable.clear()

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }
}
