package welcome.injection

import app.account.AccountRepository
import app.startup.BaseActivity2
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.app.AppRepository

/**
 * The base of the welcome screens: the member's account, the app's registration settings, and
 * the subscriptions that live as long as the screen.
 */
abstract class BaseWelcomeActivity : BaseActivity2() {

    @Inject
    lateinit var accountRepository: AccountRepository

    @Inject
    lateinit var appRepository: AppRepository

    protected val compositeDisposable = CompositeDisposable()

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    /** A live stream started or ended while this screen is shown. */
    abstract fun onStreamStatusChanged(displayed: Boolean, streamId: String, recaptureCaseId: String?)
}
