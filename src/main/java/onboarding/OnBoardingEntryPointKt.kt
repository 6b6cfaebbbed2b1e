package onboarding

import androidx.activity.ComponentActivity
import reactive.Single2
import state.OnBoardingState

/**
 * Wraps the network loader with cacheInViewModel for this activity under the given name.
 */
internal fun OnBoardingEntryPoint.getOnBoardingState(
    componentActivity: ComponentActivity
): () -> Single2<OnBoardingState> = cacheInViewModel(
    networkOnBoardingState,
    componentActivity,
    "GetOnBoardingState"
)
