package app.startup

import app.account.AccountRepository
import app.platform.NavigationHandler
import uk.co.valroro.activity.BaseActionBarActivity
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import startup.StartupRepository
import uk.co.valroro.disciple.core.repository.app.AppRepository

/**
 * The base of the screens around signing in: the member's account, the app's settings, the
 * start-up state, navigation, and the subscriptions that live as long as the screen
 * ([compositeDisposable]) or while it is resumed ([resumeDisposables]).
 */
abstract class BaseActivity : BaseActionBarActivity() {

    @Inject
    lateinit var accountRepository: AccountRepository

    @Inject
    lateinit var appRepository: AppRepository

    @Inject
    lateinit var startupRepository: StartupRepository

    @Inject
    lateinit var navigationHandler: NavigationHandler

    protected val compositeDisposable = CompositeDisposable()

    protected val resumeDisposables = CompositeDisposable()

    override fun onPause() {
        resumeDisposables.clear()
        super.onPause()
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    /** A live stream started or ended while this screen is shown. */
    abstract fun onStreamStatusChanged(displayed: Boolean, streamId: String, recaptureCaseId: String?)
}
