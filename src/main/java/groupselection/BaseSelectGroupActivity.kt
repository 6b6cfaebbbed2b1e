package groupselection

import actionbar.ActionBarController
import app.account.AccountRepository
import app.startup.BaseActivity2
import javax.inject.Inject

/** The base of the group choice: the member's account, and the top bar. */
abstract class BaseSelectGroupActivity : BaseActivity2() {
    @Inject lateinit var accountRepository: AccountRepository

    val actionBarController = ActionBarController()
}
