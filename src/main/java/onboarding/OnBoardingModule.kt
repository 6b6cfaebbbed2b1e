package onboarding

import androidx.fragment.app.Fragment
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.components.SingletonComponent
import retrofit2.Retrofit
import session.LoginDataVault
import uk.co.valroro.feature.onboarding.data.NetworkGetOnBoardingState
import uk.co.valroro.model.UserState
import uk.co.valroro.model.UserStateStore

/** How onboarding plays its welcome video, learns the member's state and builds its account form. */
@Module
@InstallIn(SingletonComponent::class)
class OnBoardingModule {

    @Provides
    fun providePlayerFactory(): PlayerFactory = DefaultPlayerFactory()

    /** The walkthrough counts as done only once the member has finished it. */
    @Provides
    fun provideOnBoardingState(retrofit: Retrofit): NetworkGetOnBoardingState =
        NetworkGetOnBoardingState(retrofit, checkUserOnboarding = true)

    /** Whether the member has signed in, and so has been through onboarding's account step. */
    @Provides
    fun provideIsOnboarded(loginDataVault: LoginDataVault): Boolean = loginDataVault.load() != null

    @Provides
    fun provideUserState(store: UserStateStore): UserState = store

    @Provides
    fun provideUserStateStorage(store: UserStateStore): UserState.Storage = store
}

@Module
@InstallIn(FragmentComponent::class)
class OnBoardingFragmentModule {
    @Provides
    fun provideEditAccountViewFactory(fragment: Fragment): EditAccountView.Factory = EditAccountViewFactory(fragment)
}
