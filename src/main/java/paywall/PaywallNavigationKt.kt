package paywall

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import uk.co.valroro.feature.paywall.ui.PaywallNavigationApi

/**
 * Creates [PaywallNavigator] instance for the current fragment.
 */
internal fun Fragment.fragmentNavigator(): PaywallNavigator {
    // Each call builds a new navigator and registers it as an observer of the lifecycle before returning it.
    return PaywallNavigationApi().also {
        lifecycle.addObserver(it)
    }
}

/** The comment composer's form of [fragmentNavigator]. */
@JvmName("navigatorFor")
fun fragmentNavigator(fragment: Fragment): PaywallNavigator = fragment.fragmentNavigator()

/**
 * Creates [PaywallNavigator] instance for the current activity.
 */
internal fun FragmentActivity.activityNavigator(): PaywallNavigator {
    return PaywallNavigationApi().also {
        lifecycle.addObserver(it)
    }
}
