/*
 * Drives the startup screen by posting Loading states and then one final State. It runs the
 * startup fetch, then the app configuration, then resolves either onboarding or the paywall state.
 * Which branch runs depends on whether an account and a stored session exist. Every subscription
 * goes into one CompositeDisposable, which is cleared in onCleared. Deep-link parsing, local data
 * clearing and the staleness check are helpers that the screen calls directly.
 */
package app.startup

import android.app.Application
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import either._unsafeGetEither
import app.gcm.PushDeepLink
import session.LoginDataVault
import session.Session
import paywall.GetPaywall
import paywall.Paywall
import paywall.asSingle
import app.premium.IsPremiumApp
import startup.StartupRepository
import app.storage.LocalDataStorage
import theme.ThemeColors
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto
import uk.co.valroro.disciple.core.service.config.dto.LegalDto
import uk.co.valroro.lippert.R
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class StartupViewModel @Inject constructor(
    private val accountRepository: AccountRepository,
    private val appRepository: AppRepository,
    private val getPaywall: GetPaywall,
    private val startupRepository: StartupRepository,
    private val isPremiumApp: IsPremiumApp,
    private val loginDataVault: LoginDataVault,
    private val application: Application,
    private val localDataStorage: LocalDataStorage,
    private val pushNotificationDeepLink: PushDeepLink,
    private val deepLinkArgumentsFactory: DeepLinkArgumentsFactory
) : ViewModel() {

    private val disposables = CompositeDisposable()
    /**
     * Always written with postValue, because most updates come from io threads.
     */
    private val mutableState = MutableLiveData<State>()
    val state: LiveData<State> = mutableState

    /**
     * Supplies the API level read by isStaleOnLegacyDevice. As an internal var, code in the same
     * module can replace it with a fixed value.
     */
    internal var sdkVersionProvider: () -> Int = { Build.VERSION.SDK_INT }

    sealed class State {
        data class Loading(val message: String) : State()
        /**
         * The errors posted here always carry retryAccountRefresh as their retryAction.
         */
        data class Error(val throwable: Throwable, val retryAction: (() -> Unit)?) : State()

        sealed class Onboarding : State() {
            data class OpenVideo(
                val videoUri: String,
                val legalDto: LegalDto?,
                val useMagicLink: Boolean,
                val registrationEnabled: Boolean
            ) : Onboarding() {
                /**
                 * Checks the legal onboarding URL, not videoUri. So it can be false even when a
                 * video URI is set.
                 */
                val hasOnboardingVideo: Boolean get() = !legalDto?.onboarding?.url.isNullOrEmpty()
            }

            object NoVideo : Onboarding()
        }

        sealed class PaywallState : State() {
            object Unpaid : PaywallState()
            object Paid : PaywallState()
        }
    }

    /**
     * A non-premium app counts as Paid without fetching the paywall.
     */
    private fun fetchPaywallState(isPremiumApp: Boolean): Single<State> {
        return if (isPremiumApp) {
            getPaywall.asSingle()
                .map { paywall -> paywall.toPaywallState() }
        } else {
            Single.just<State>(
                State.PaywallState.Paid
            )
        }
    }

    private fun Paywall.toPaywallState(): State {
        return if (isClosed()) State.PaywallState.Paid else State.PaywallState.Unpaid
    }

    private fun fetchAppConfiguration(): Completable {
        return appRepository.loadConfiguration()
            .subscribeOn(Schedulers.io())
            .map { it._unsafeGetEither() as ConfigurationDto }
            .doOnNext { dto -> ThemeColors.from(application).setColors(dto.colors) }
            .ignoreElements()
            .onErrorComplete()
    }

    private fun fetchSession(): Maybe<Session> {
        // When load() returns null the Maybe completes empty, and handleAccountChange uses that to
        // fall back to onboarding.
        return Maybe.fromCallable<Session> { loginDataVault.load() }
            .subscribeOn(Schedulers.io())
    }

    private fun fetchStartup() : Completable {
        return startupRepository.getStartup()
            .subscribeOn(Schedulers.io())
            .ignoreElements()
            .onErrorComplete()
    }

    private fun startupSequence() : Completable {
        return fetchStartup()
            .andThen(fetchAppConfiguration())
    }

    fun observeAccount() {
        // A failed account fetch does not post an error. It restarts the flow as if there were no
        // account.
        accountRepository.fetchAccount()
            .subscribeBy(
                onError = { _ -> retryAccountRefresh() },
                onSuccess = { account -> handleAccountChange(account) }
            )
            .addTo(disposables)
    }

    private fun premiumStateObservable(): Single<State> {
        // Unlike PremiumViewModel, errors from the premium check or the paywall reach the error
        // handler in handleAccountChange.
        return isPremiumApp()
            .flatMap { fetchPaywallState(it) }
            .subscribeOn(Schedulers.io())
    }

    private fun unauthenticatedStateObservable(): Single<State> =
        Single.fromCallable<State> { resolveOnboardingState() }
            .subscribeOn(Schedulers.io())

    private fun resolveOnboardingState(): State.Onboarding {
        val registration = appRepository.appRegistration()
        val onboardingVideoUrl = registration.onboardingVideoUrl
        return if (onboardingVideoUrl.isNullOrBlank()) {
            State.Onboarding.NoVideo
        } else {
            toOpenVideoState(onboardingVideoUrl)
        }
    }

    // Stored data older than two weeks on a device below API 28
    fun isStaleOnLegacyDevice(): Boolean {
        // Example: data last updated 15 days ago on API 27 gives true. The same data on API 28, or
        // 13-day-old data on API 27, gives false.
        val isStale = System.currentTimeMillis() - localDataStorage.lastUpdateTime() > TWO_WEEKS_MILLIS
        val isOldLegacyDevice = sdkVersionProvider() < 28
        return isStale && isOldLegacyDevice
    }

    private fun handleAccountChange(account: Account?) {
        // The default flow, used without an account or without a stored session: startup steps,
        // then the onboarding state.
        var accountFlow: Single<State> = startupSequence().andThen(unauthenticatedStateObservable())
        if (account == null) {
            mutableState.postValue(State.Loading(application.getString(R.string.startup_loading)))
        } else {
            // A found session posts the logging-in message and ends in a paywall state. An empty
            // session switches to the default flow without posting any loading message.
            accountFlow = fetchSession()
                .doOnSuccess { mutableState.postValue(State.Loading(application.getString(R.string.startup_logging_in))) }
                .flatMap {
                    startupSequence().andThen(premiumStateObservable())
                        .toMaybe()
                }
                .switchIfEmpty(accountFlow)
        }

        // Any error is both posted as a retryable Error and logged.
        accountFlow
            .subscribeBy(
                onError = { throwable ->
                    mutableState.postValue(State.Error(throwable, retryAction = ::retryAccountRefresh))
                    Log.e("StartupViewModel", "Failed to refreshConfiguration()", throwable)
                },
                onSuccess = mutableState::postValue
            )
            .addTo(disposables)
    }

    private fun toOpenVideoState(videoUri: String): State.Onboarding.OpenVideo {
        val registration = appRepository.appRegistration()
        return State.Onboarding.OpenVideo(
            videoUri = videoUri,
            legalDto = registration.legal(),
            useMagicLink = registration.loginUsingMagicLinks(),
            registrationEnabled = appRepository.appFeatures().registrationEnabled()
        )
    }

    private fun retryAccountRefresh() {
        // A retry always takes the no-account path, even after a signed-in failure.
        handleAccountChange(account = null)
    }

    fun resolveDeepLink(intent: Intent): DeepLinkArguments {
        // Push-notification arguments take priority. Only when they parse to null is the intent
        // matched against the link host string resource.
        return pushNotificationDeepLink.parseArguments(intent) ?: deepLinkArgumentsFactory.findDeepLinkArguments(
            intent,
            application.getString(R.string.linkhost)
        )
    }

    fun clearLocalData() {
        localDataStorage.clear()
    }

    companion object {
        private val TWO_WEEKS_MILLIS = TimeUnit.DAYS.toMillis(14)
    }

    override fun onCleared() {
        // Disposes any startup work still running, so nothing is posted after the ViewModel is
        // cleared.
        disposables.clear()
    }
}
