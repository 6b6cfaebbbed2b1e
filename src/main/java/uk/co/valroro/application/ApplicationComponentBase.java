/*
 * Abstract type with no body that combines Hilt application-level entry points with the app's own
 * dependency, navigation and injector interfaces. A concrete subclass must implement every method
 * these interfaces declare, so a single object can serve as any of them.
 */
package uk.co.valroro.application;

import app.account.confirmemail.EmailConfirmationFragment;

import app.gcm.GcmReceiverInjector;

import app.platform.AppNavigator;
import app.platform.NavigationHandler;

import onboarding.OnBoardingEntryPoint;

import uk.co.valroro.activity.AppStateViewObserver;
import uk.co.valroro.domain.account.OnBoardingEditAccountView;
import uk.co.valroro.domain.livechat.LiveStreamNavigation;
import uk.co.valroro.feature.mediapicker.CaptureMedia;
import uk.co.valroro.feature.onboarding.ui.AppOnBoardingNavigation;
import uk.co.valroro.feature.onboarding.ui.OnBoardingNavigation;
import uk.co.valroro.feature.paywall.ui.PaywallNavigationApi;
import uk.co.valroro.feature.webview.WebViewContainer;

/**
 * The four dagger.hilt supertypes come first: GeneratedComponent marks a Hilt component, and the
 * other three expose builder and flag entry points that Hilt's managers look up. Removing an
 * interface from this list makes any cast to it fail for this type. An interface must therefore
 * stay listed as long as some code obtains it from this object.
 */
public abstract class ApplicationComponentBase implements dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        dagger.hilt.android.internal.managers.ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent,
        AppStateViewObserver.Dependencies,
        DiscipleApplication.AppEntryPoint,
        ApplicationInjector,
        OnBoardingEditAccountView.Dependencies,
        LiveStreamNavigation.NavigationDependencies,
        EmailConfirmationFragment.EmailConfirmationProvider,
        CaptureMedia.CaptureDependencies,
        AppOnBoardingNavigation.ArgumentsFactoryProvider,
        OnBoardingEntryPoint,
        OnBoardingNavigation.OnboardingState,
        PaywallNavigationApi.Dependencies,
        WebViewContainer.AuthHeadersHolder,
        GcmReceiverInjector,
        AppNavigator.EntryPoint,
        NavigationHandler.EntryPoint {
}
