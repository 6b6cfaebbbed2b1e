/*
 * Builds AppOnBoardingNavigation over the activity's onboarding navigation and adds it as an
 * observer of the activity lifecycle before returning it.
 */
package onboarding

import androidx.fragment.app.FragmentActivity
import uk.co.valroro.feature.onboarding.ui.AppOnBoardingNavigation

fun FragmentActivity.createAppNavigation(): AppOnBoardingNavigation {
    val navigation = createOnBoardingNavigationForActivity()
    val appNavigation = AppOnBoardingNavigation(navigation)
    lifecycle.addObserver(appNavigation)

    return appNavigation
}
