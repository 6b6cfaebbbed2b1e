/*
 * Clears the signed-in session's state when invoked. As a () -> Completable it is called like a
 * function, and nothing happens until the returned Completable is subscribed.
 */
package app.injection

import io.reactivex.schedulers.Schedulers
import io.reactivex.Completable
import app.account.AccountNotificationsRepository
import app.account.AccountRepository
import app.gcm.GcmManager
import app.livestream2.LiveStreamManager
import groups.GroupsRepository
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.protocol.User
import session.LoginDataVault
import app.storage.LocalDataStorage as AppStorage
import uk.co.valroro.model.UserState

class LogoutAction(
        val localDataStorage: AppStorage,
        val gcmManager: GcmManager,
        val accountRepository: AccountRepository,
        val groupsRepository: GroupsRepository,
        val liveStreamRepository: LiveStreamManager,
        val accountNotificationsRepository: AccountNotificationsRepository,
        val loginDataVault: LoginDataVault,
        val userStateStorage: UserState.Storage,
        ) : () -> Completable {

    /**
     * Runs each clearing step in this fixed order on one thread; an exception stops the remaining
     * steps.
     */
    private fun performLogout() {
        userStateStorage.reset()
        accountRepository.resetAccountSubject()
        groupsRepository.clearGroups()
        liveStreamRepository.publishOff()
        accountNotificationsRepository.clearNotifications()
        localDataStorage.clear()
        gcmManager.clearRegistration()
        // A null user on the Sentry scope leaves later events with no user attached.
        Sentry.configureScope { scope -> run { clearSentryUser(scope) } }
        loginDataVault.clear()
    }

    /**
     * Work starts on the io scheduler at subscription. onErrorComplete turns any failure into
     * normal completion, so callers never see an error even when later steps were skipped.
     */
    override fun invoke(): Completable = Completable.fromAction { performLogout() }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()


    private fun clearSentryUser(scope: IScope) {
        val user: User? = null
        scope.user = user
    }
}
