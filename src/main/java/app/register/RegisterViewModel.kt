/*
 * Registers or logs in a user, then refreshes the session and decides whether the paywall should
 * be shown, reporting results through LiveData. register calls login on success, and login
 * normalizes its inputs before calling refreshUserSession. refreshUserSession fetches the account,
 * restores owned subscriptions and then builds an OnUserAuthenticated value. Failures returned as
 * result values go to registerError or refreshError, while stream errors are logged to Logcat and
 * Sentry. All subscriptions share one CompositeDisposable.
 */
package app.register

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import paywall.GetPaywall
import billing.RestoreOwnedSubscriptions
import paywall.asSingle
import app.premium.IsPremiumApp
import app.text.StringUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.sentry.Sentry
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.value.RegisterError
import uk.co.valroro.disciple.core.repository.app.AppRepository

class RegisterViewModel(
    private val accountRepository: AccountRepository,
    private val appRepository: AppRepository,
    private val getPaywall: GetPaywall,
    private val isPremiumApp: IsPremiumApp,
    private val restoreOwnedSubscriptions: RestoreOwnedSubscriptions
) : ViewModel() {
    private val disposables = CompositeDisposable()

    val account = MutableLiveData<Account>()
    val registerError = MutableLiveData<RegisterError>()
    val refreshError = MutableLiveData<BasicError>()
    val authenticated = MutableLiveData<OnUserAuthenticated>()
    val legalError = MutableLiveData<BasicError>()
    val paywallVersion = MutableLiveData<Int>()

    /**
     * Sends the email and password unnormalized, unlike login. A successful registration
     * immediately logs in with the same inputs, and the legal versions fall back to 0 when the app
     * registration has no legal data.
     */
    fun register(email: String, password: String) {
        accountRepository
            .register(email, password, getPrivacyPolicyVersion(), getTermsVersion())
            .subscribe({
                it.fold({
                    registerError.postValue(it)
                }, {
                    login(email, password)
                })
            }, { log("register()", it) })
            .addTo(disposables)
    }

    fun login(email: String, password: String) {
        val e = StringUtils.normalize(email)
        val p = StringUtils.normalize(password)
        accountRepository
            .login(e, p)
            .subscribe({
                it.fold({
                    refreshError.postValue(it)
                }, {
                    refreshUserSession()
                })
            }, { log("login()", it) })
            .addTo(disposables)
    }

    /**
     * Reports the current legal document versions; success is ignored and failures are only
     * logged.
     */
    fun sendLegalDocuments() {
        accountRepository
            .reportLegalDocuments(getPrivacyPolicyVersion(), getTermsVersion())
            .subscribe(
                { },
                { log("sendLegalDocuments()", it) }
            )
            .addTo(disposables)
    }

    private fun log(method: String, e: Throwable) {
        // The tag names both class and method, for example app.register.RegisterViewModel#login(),
        // and it is used for Logcat and as the Sentry extra "where".
        val message = RegisterViewModel::class.java.canonicalName + "#" + method
        Log.e(TAG, message, e)
        Sentry.captureException(e) { scope -> scope.setExtra("where", message) }
    }

    // Restores owned subscriptions before deciding whether the paywall has to be shown.
    private fun refreshUserSession() {
        // The fetched account value is not used; it only gates the chain. An error from fetching,
        // restoring or the paywall check lands in onError and is wrapped in BasicError for
        // refreshError.
        accountRepository
            .fetchAccount()
            .flatMap {
                restoreOwnedSubscriptions()
                    .andThen(handleAuthentication())
            }
            .subscribeBy(
                onError = {
                    Log.e(TAG, "Failed to refreshUserSession()", it)
                    refreshError.postValue(BasicError(it))
                },
                onSuccess = { authenticated.postValue(it) }
            )
            .addTo(disposables)
    }

    private fun getPrivacyPolicyVersion(): Int {
        // Returns 0 when legal() or the privacy policy is null, so register and sendLegalDocuments
        // then both send version 0.
        return appRepository.appRegistration().legal()?.privacyPolicy?.version ?: 0
    }

    private fun getTermsVersion(): Int {
        return appRepository.appRegistration().legal()?.termsConditions?.version ?: 0
    }

    /**
     * Only premium apps consult the paywall: showPaywall is true exactly when the paywall is not
     * free. For non-premium apps it is always false.
     */
    private fun handleAuthentication(): Single<OnUserAuthenticated> {
        return isPremiumApp()
            .flatMap { isPremiumApp ->
                if (isPremiumApp) {
                    getPaywall.asSingle()
                        .map { paywall -> OnUserAuthenticated(showPaywall = paywall.isFree.not()) }
                } else {
                    Single.just(OnUserAuthenticated(showPaywall = false))
                }
            }
    }

    override fun onCleared() {
        // Clearing cancels any pending register, login or refresh chain, so its results are never
        // posted.
        disposables.clear()
    }

    /**
     * Carries the paywall decision from handleAuthentication to observers of authenticated.
     */
    data class OnUserAuthenticated(val showPaywall: Boolean)

    companion object {
        private const val TAG = "RegisterViewModel"
    }
}
