package paywall

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import uk.co.valroro.feature.paywall.ui.PaywallNavigationApi

/**
 * Creates [PaywallNavigator] instance for the current fragment.
 */
internal fun Fragment.fragmentNavigator(): PaywallNavigator {
    // Each call builds a new navigator and passes it to h().a before returning it.
    return PaywallNavigationApi().also {
        h().a(it)
    }
}

/**
 * Creates [PaywallNavigator] instance for the current activity.
 */
internal fun FragmentActivity.activityNavigator(): PaywallNavigator {
    return PaywallNavigationApi().also {
        h().a(it)
    }
}
