package onboarding

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import retrofit2.Retrofit
import uk.co.valroro.feature.onboarding.data.NetworkGetOnBoardingState

/** How onboarding plays its welcome video and learns the member's onboarding state. */
@Module
@InstallIn(SingletonComponent::class)
class OnBoardingModule {

    @Provides
    fun providePlayerFactory(): PlayerFactory = DefaultPlayerFactory()

    /** The walkthrough counts as done only once the member has finished it. */
    @Provides
    fun provideOnBoardingState(retrofit: Retrofit): NetworkGetOnBoardingState =
        NetworkGetOnBoardingState(retrofit, checkUserOnboarding = true)
}
