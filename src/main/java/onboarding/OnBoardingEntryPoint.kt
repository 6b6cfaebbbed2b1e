/*
 * A Hilt entry point on the singleton component that exposes the network onboarding-state source.
 * Its companion returns the assignable override when one is set, and otherwise looks the entry
 * point up from the context.
 */
package onboarding

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import di.EntryPointLookup
import uk.co.valroro.feature.onboarding.data.NetworkGetOnBoardingState

@EntryPoint
@InstallIn(SingletonComponent::class)
interface OnBoardingEntryPoint {
    val networkOnBoardingState: NetworkGetOnBoardingState

    companion object {
        // When set, used instead of the looked-up entry point.
        internal var instance: OnBoardingEntryPoint? = null

        fun getEntryPoint(context: Context): OnBoardingEntryPoint {
            return instance ?: EntryPointLookup.get(context, OnBoardingEntryPoint::class.java)
        }
    }
}
