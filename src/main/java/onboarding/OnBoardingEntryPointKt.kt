/*
 * Wraps the entry point's network source with cacheInViewModel for the given activity, under a
 * fixed key, to give the supplier EditAccountViewModel calls.
 */
package onboarding

import androidx.activity.ComponentActivity
import io.reactivex.Single
import onboarding.OnBoardingState

internal fun OnBoardingEntryPoint.getOnBoardingState(
    componentActivity: ComponentActivity
): () -> Single<OnBoardingState> = networkOnBoardingState.cacheInViewModel(
    componentActivity,
    "GetOnBoardingState"
)
