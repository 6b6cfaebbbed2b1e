package onboarding

import android.content.Context
import dependencies.DependencyLocator
import uk.co.valroro.feature.onboarding.data.NetworkGetOnBoardingState

interface OnBoardingEntryPoint {
    val networkOnBoardingState: NetworkGetOnBoardingState

    companion object {
        // When set, used instead of the looked-up entry point.
        internal var instance: OnBoardingEntryPoint? = null

        /**
         * Returns instance when it is non-null. Otherwise it resolves the entry point through
         * DependencyLocator.
         */
        fun getEntryPoint(context: Context): OnBoardingEntryPoint {
            return instance ?: DependencyLocator.get(context, OnBoardingEntryPoint::class.java)
        }
    }
}
