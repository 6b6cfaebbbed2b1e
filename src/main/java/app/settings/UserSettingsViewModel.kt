/*
 * Builds the state of the user settings screen: whether magic-link login, email notifications and
 * subscription settings apply, the subscription title and manage link, and the signed-in account.
 * Construction publishes a view state at once if remote configuration is already held, then
 * reloads the configuration and the account in parallel. A loaded view state that supports
 * subscription starts the paywall lookup. Every result reaches observers on the main thread
 * wrapped in Result, and failures are also logged. All subscriptions share one CompositeDisposable
 * that onCleared disposes.
 */
package app.settings

import app.account.AccountRepository
import android.app.Application
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.util.Log
import androidx.core.text.bold
import androidx.core.text.color
import androidx.core.text.inSpans
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import either.getOrThrow
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import paywall.GetPaywall
import paywall.Paywall
import app.subscription.Purchased
import paywall.optionalIfBilling
import app.ui.ThemeColor
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.lippert.R

class UserSettingsViewModel(
        private val application: Application,
        private val accountRepository: AccountRepository,
        private val appRepository: AppRepository,
        private val getPaywall: GetPaywall,
        private val manageSubscriptionUrl: SubscriptionTextFormatter
) : ViewModel() {

    private val disposables = CompositeDisposable()

    /**
     * Each value is wrapped in Result so observers receive either the data or the error that
     * stopped it; only these private holders are written.
     */
    private val subscriptionStateResult = MutableLiveData<Result<SubscriptionState>>()
    val subscriptionState: LiveData<Result<SubscriptionState>> = subscriptionStateResult
    private val viewStateResult = MutableLiveData<Result<ViewState>>()
    val viewState: LiveData<Result<ViewState>> = viewStateResult

    private val userResult = MutableLiveData<Result<Account>>()
    val user: LiveData<Result<Account>> = userResult

    init {
        // Publishing from configuration already held lets the screen draw before the reload in
        // loadUser2 finishes and possibly replaces it.
        if (appRepository.hasRemoteConfiguration()) {
            viewStateResult.value = Result.success(buildViewState())
        }
        loadUser2()
    }

    /** Loads the configuration and the account again, as after a purchase. */
    fun reloadUser() = loadUser2()

    private fun loadUser2() {
        // The paywall lookup starts on every state that supports subscription, even when that
        // state equals the one shown, so reloadUser always refreshes the subscription.
        disposables += loadViewState2().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
                    viewStateResult.value = Result.failure(it)
                    Log.e("UserSettingsViewModel", "loadUser()", it)
                }) { state ->
                    if (state.supportsSubscription) loadSubscriptionState2()
                    // Only publish the view state when it differs from the current one
                    if (viewStateResult.value?.getOrNull() != state) {
                        viewStateResult.value = Result.success(state)
                    }
                }

            // The account fetch runs independently of the configuration load; either may finish
            // first. Each answer is set on the main thread, as LiveData's value must be.
            disposables += accountRepository.fetchAccount().observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { userResult.value = Result.failure(it)
                        Log.e("UserSettingsViewModel", "loadUser()", it) }) {userResult.value = Result.success(it)
            }
    }

    private fun loadSubscriptionState2() {
        // The map to SubscriptionState runs before observeOn, so it is not moved to the main
        // thread; only the LiveData writes are.
        disposables += getPaywall.optionalIfBilling().map { buildSubscriptionState(it) }.observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            subscriptionStateResult.value = Result.failure(it)
                            Log.e("UserSettingsViewModel", "loadSubscriptionState()",
                                    it)
                        }) {
                    subscriptionStateResult.value = Result.success(it)
                }
    }

    private fun buildViewState() : ViewState {
        val settings = appRepository.appRegistration()
        val features = appRepository.appFeatures()

        // This is true when the app is not free and hideSubscriptionSettings is not true;
        // null counts as false.
        val supportsSubscription = !settings.freeApplication() && !(features.hideSubscriptionSettings() ?: false)
        return ViewState(
                usesMagicLink = settings.loginUsingMagicLinks(),
                supportsSubscription = supportsSubscription,
                supportsEmailNotification = features.isEmailNotificationEnabled
        )
    }

    /**
     * retry(1) resubscribes once, so the error only arrives after two failed attempts;
     * firstOrError takes the first configuration and fails if the stream completes empty. The
     * loaded configuration is then discarded, since buildViewState reads the repository again.
     */
    private fun loadViewState2(): Single<ViewState> {
        return appRepository.loadConfiguration()
                .map { it.getOrThrow() }
                .retry(1)
                .firstOrError()
                .map { buildViewState() }
    }

    private fun buildSubscriptionState(paywall: Paywall): SubscriptionState {
        // With active plans A (not purchased) and B (purchased), B is chosen; with only
        // unpurchased A and C, C is chosen; with no active plan, the user is shown as free with no
        // summary.
        val plans = paywall.plans.filter { it.isActive }
        // Prefer a purchased plan, otherwise fall back to the last active one
        val plan = plans.firstOrNull { it.purchaseState is Purchased } ?: plans.lastOrNull()
        val subscribed = plan != null
        val title = plan?.let { application.getString(R.string.premium_user) }
               ?: application.getString(R.string.free_user)
        // A fallback plan is not Purchased, so its summary is null even though subscribed is true
        // and the title is the premium one.
        val summary = plan?.let { manageSubscriptionUrl.buildManageSubscriptionLink(it) }

        return SubscriptionState(subscribed, title, summary)
    }

    override fun onCleared() {
        disposables.dispose()
    }

    companion object

    /**
     * Equality of this data class drives the check in loadUser2, so a reloaded state equal to the
     * current one is not set again.
     */
    data class ViewState(
         val usesMagicLink : Boolean = false,
         val supportsSubscription : Boolean = false,
         val supportsEmailNotification : Boolean = false
    )

    data class SubscriptionState(val isSubscribed: Boolean = false,
                                 val title: CharSequence? = null,
                                 val summary: CharSequence? = null)

    class SubscriptionTextFormatter(private val application: Application) {

        /**
         * Returns bold manage-subscription text in the post text theme color, wrapped in a URLSpan
         * to manageUrl; it returns null when the plan is not Purchased or the URL is null or
         * blank.
         */
        fun buildManageSubscriptionLink(purchasedPlan: Paywall.PaywallPlan): CharSequence? {
            val purchased = purchasedPlan.purchaseState

            return if (purchased is Purchased) {
                val url = purchasedPlan.manageUrl
                url?.takeIf { it.isNotBlank() }?.let { url ->
                    val linkColor = ThemeColor.POST_TEXT.colorInt(application)
                    SpannableStringBuilder().apply {
                        color(linkColor) {
                            inSpans(URLSpan(url)) {
                                bold { append(application.getString(R.string.manage_premium_subscription)) }
                            }
                        }
                    }

                }
            } else null
        }
    }
}
