/*
 * Defines the contract for running a deep link, two Dagger qualifiers and two Hilt modules that
 * bind it. Both modules build a DeepLinkExecutorImpl from the same services; they differ only in
 * the onboarding navigation they create and the host (fragment or activity) they pass in.
 * Injection sites choose a binding by qualifier, as ButtonNavigation does with FragmentScoped.
 */
package uk.co.valroro.disciple.core.deeplink

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.FragmentComponent
import javax.inject.Qualifier
import members.MembersService
import onboarding.createOnBoardingNavigation
import onboarding.createOnBoardingNavigationForActivity
import posts.PostsService
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository
import uk.co.valroro.disciple.core.service.config.dto.VersionCode
import uk.co.valroro.feature.onboarding.ui.OnBoardingNavigation

interface DeepLinkExecutor {
    /**
     * A Dagger qualifier, not a scope: it only selects this binding, and because the provider has
     * no scope annotation, each injection gets a new executor.
     */
    @Qualifier
    @Retention(AnnotationRetention.RUNTIME)
    annotation class FragmentScoped

    @Qualifier
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ActivityScoped

    /**
     * ButtonNavigation always passes false for requestExecutor.
     */
    fun execute(navigation: DeepLinkNavigation, requestExecutor: Boolean, arguments: DeepLinkArguments)

    companion object {
        const val TAB_MESSAGES = 0
        const val TAB_REQUESTS = 2
    }

    @Module
    @InstallIn(FragmentComponent::class)
    class FragmentModule {
        /**
         * Onboarding navigation is derived from the fragment before the executor is built, so the
         * executor is tied to that fragment.
         */
        @Provides
        @FragmentScoped
        fun provide(
            fragment: Fragment,
            @VersionCode versionCode: Int,
            postsService: PostsService,
            membersService: MembersService,
            analyticsRepository: AnalyticsRepository,
            deepLinkArgumentsFactory: DeepLinkArgumentsFactory
        ): DeepLinkExecutor {
            val onBoardingNavigation: OnBoardingNavigation = fragment.createOnBoardingNavigation()

            return DeepLinkExecutorImpl(
                versionCode,
                postsService,
                membersService,
                analyticsRepository,
                deepLinkArgumentsFactory,
                onBoardingNavigation,
                fragment
            )
        }
    }

    /**
     * Same construction as the fragment module, but the onboarding navigation and the host both
     * come from the activity, so code without a fragment can inject an executor.
     */
    @Module
    @InstallIn(ActivityComponent::class)
    class ActivityModule {
        @Provides
        @ActivityScoped
        fun provide(
            fragmentActivity: FragmentActivity,
            @VersionCode versionCode: Int,
            postsService: PostsService,
            membersService: MembersService,
            analyticsRepository: AnalyticsRepository,
            deepLinkArgumentsFactory: DeepLinkArgumentsFactory
        ): DeepLinkExecutor {
            val onBoardingNavigation: OnBoardingNavigation = fragmentActivity.createOnBoardingNavigationForActivity()

            return DeepLinkExecutorImpl(
                versionCode,
                postsService,
                membersService,
                analyticsRepository,
                deepLinkArgumentsFactory,
                onBoardingNavigation,
                fragmentActivity,
            )
        }
    }
}
