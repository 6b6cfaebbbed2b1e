/*
 * Starts the subscription purchase screen and delivers its result. When a result launcher could be
 * registered, a launch with a callback goes through it. The result then reaches the shared
 * completion callback first and the latest per-call callback second. Otherwise, or when no
 * callback is given, the screen starts as a plain activity. The nested factory registers the
 * result contract only while the activity or fragment is not yet started.
 */
package paywall

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import uk.co.valroro.feature.paywall.ui.PaywallActivity

class SubscriptionPurchaseLauncher(
    private val onPurchaseCompleteSideEffect: PaywallNavigator.ResultCallback,
    registerResultCallback: (((PaywallNavigator.PurchaseResult) -> Unit) -> ActivityResultLauncher<Set<String>>)?,
    private val launchActivity: (Set<String>) -> Unit
) : PaywallNavigator {
    /**
     * Registered once at construction. The lambda reads pendingResultCallback only when a result
     * arrives, so just the most recently stored callback runs.
     */
    private val resultLauncher = registerResultCallback?.invoke { result ->
        onPurchaseCompleteSideEffect(result)
        pendingResultCallback?.invoke(result)
    }
    private var pendingResultCallback: ((PaywallNavigator.PurchaseResult) -> Unit)? = null

    override fun launch(
        subscriptions: Set<String>,
        resultCallback: ((PaywallNavigator.PurchaseResult) -> Unit)?
    ) {
        if (resultCallback == null) {
            launchActivity(subscriptions)
        } else {
            pendingResultCallback = resultCallback
            // With no launcher, the callback is stored but the screen starts without result
            // delivery.
            resultLauncher?.launch(subscriptions) ?: launchActivity(subscriptions)
        }
    }

    class PurchaseLauncherFactoryImpl(
        private val onPurchaseComplete: PaywallNavigator.ResultCallback,
    ) : PaywallNavigator.PaywallNavigatorFactory {
        override fun forActivity(fragmentActivity: FragmentActivity): PaywallNavigator =
            with(PaywallActivity.PurchaseResultContract()) {
                SubscriptionPurchaseLauncher(
                    onPurchaseCompleteSideEffect = onPurchaseComplete,
                    // A result launcher can only be registered before the owner is started
                    registerResultCallback = if (fragmentActivity.isStarted) null else { callback ->
                        fragmentActivity.registerForActivityResult(this) { result -> callback(result) }
                    }
                ) { subscriptions ->
                    fragmentActivity.startActivity(
                        createIntent(fragmentActivity, subscriptions)
                    )
                }
            }

        override fun forFragment(fragment: Fragment): PaywallNavigator =
            with(PaywallActivity.PurchaseResultContract()) {
                SubscriptionPurchaseLauncher(
                    onPurchaseCompleteSideEffect = onPurchaseComplete,
                    registerResultCallback = if (fragment.isStarted) null else { callback ->
                        fragment.registerForActivityResult(this) { result -> callback(result) }
                    }
                ) { subscriptions ->
                    val activity = fragment.requireActivity()
                    activity.startActivity(
                        createIntent(activity, subscriptions)
                    )
                }
            }

        /**
         * STARTED and RESUMED both count, and registerForActivityResult must be called before the
         * owner reaches STARTED.
         */
        val LifecycleOwner.isStarted: Boolean
            get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }
}
