package paywall

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Navigates to paywall screen.
 */
interface PaywallNavigator {

    /**
     * Both parameters have defaults, so launch() with no arguments passes an empty tag set and no
     * callback.
     */
    fun launch(withTags: Set<String> = emptySet(), onResult: ((PurchaseResult) -> Unit)? = null)

    /**
     * Result callback as a named functional interface.
     *
     * Implement this with an object expression:
     * ```
     *     object : PaywallNavigator.ResultCallback {
     *         override fun invoke(result: PurchaseResult) {
     *
     *         }
     *     }
     * ```
     */
    interface ResultCallback: (PurchaseResult) -> Unit

    /** The paywall for the plans [keys], as the comments screen opens it. */
    fun show(keys: List<String>, onResult: (PurchaseResult) -> Unit) = launch(keys.toSet(), onResult)

    fun open(keys: List<String>, onResult: (PurchaseResult) -> Unit) = launch(keys.toSet(), onResult)

    fun showPaywall(keys: Set<String>, onResult: (PurchaseResult) -> Unit) = launch(keys, onResult)

    fun showPaywall(keys: List<String>, onResult: (PurchaseResult) -> Unit) = open(keys, onResult)

    /**
     * Sealed, so a when over Success, PurchaseCancelled and Error is exhaustive without an else
     * branch.
     */
    sealed class PurchaseResult {

        /**
         * Purchase for a plan was successful.
         */
        data class PurchaseSuccess(val purchaseToken: String): PurchaseResult()

        /**
         * Purchase for a plan was cancelled.
         */
        object PurchaseCancelled: PurchaseResult()

        /**
         * Purchase for a plan failed.
         */
        data class PurchaseError(val message: String): PurchaseResult()
    }


    /**
     * Navigator factory creates [PaywallNavigator] instances
     * for an activity or a fragment.
     *
     * @see PaywallNavigator
     */
    interface PaywallNavigatorFactory {

        /**
         * Creates a [PaywallNavigator] for Activity.
         */
        fun forActivity(activity: FragmentActivity): PaywallNavigator

        /**
         * Creates a [PaywallNavigator] for Fragment.
         */
        fun forFragment(fragment: Fragment): PaywallNavigator
    }
}
