/*
 * Builds OnBoardingNavigation from either a fragment or an activity. Each builder gives it a
 * lambda that registers an OnBoardingActivity.Contract launcher with the caller's result callback,
 * then adds the navigation object as an observer of that owner's lifecycle.
 */
package onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import uk.co.valroro.feature.onboarding.ui.OnBoardingActivity
import uk.co.valroro.feature.onboarding.ui.OnBoardingNavigation

internal fun Fragment.createOnBoardingNavigation() = OnBoardingNavigation { onResult ->
    registerForActivityResult(OnBoardingActivity.Contract(), onResult)
}.apply { lifecycle.addObserver(this) }

internal fun FragmentActivity.createOnBoardingNavigationForActivity() =
    OnBoardingNavigation { onResult ->
        registerForActivityResult(OnBoardingActivity.Contract(), onResult)
    }.apply { lifecycle.addObserver(this) }
