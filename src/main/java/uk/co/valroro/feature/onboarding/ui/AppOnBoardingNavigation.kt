/*
 * Connects onboarding outcomes to the hosting activity. It is registered as a lifecycle observer
 * and keeps the FragmentActivity it sees at ON_CREATE. navigateOnComplete then subscribes to
 * OnBoardingNavigation actions. Skip cancels and closes the task, and Onboarded becomes
 * DeepLinkArguments passed to the callback. An action that arrives before the activity is captured
 * throws, because the lateinit field is still unset.
 */
package uk.co.valroro.feature.onboarding.ui

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import uk.co.valroro.disciple.core.deeplink.DeepLinkArguments
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory

class AppOnBoardingNavigation(
    private val onBoardingNavigation: OnBoardingNavigation
) : LifecycleEventObserver {

    /**
     * Only onStateChanged assigns this field, so reading it before a FragmentActivity reaches
     * ON_CREATE throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: FragmentActivity

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Other events and non-FragmentActivity owners are ignored, and a later ON_CREATE replaces
        // the stored activity.
        if (event == Lifecycle.Event.ON_CREATE && source is FragmentActivity) {
            activity = source
        }
    }

    fun navigateOnComplete(onComplete: (arguments: DeepLinkArguments?) -> Unit) {
        onBoardingNavigation.observeOnboarding { action ->
            when (action) {
                OnBoardingNavigation.Action.Skip -> {
                    // The result is set before finishing so that a caller waiting on this activity
                    // sees a cancellation.
                    activity.setResult(Activity.RESULT_CANCELED)
                    activity.finishAffinity()
                }

                is OnBoardingNavigation.Action.Onboarded -> {
                    // Completion is reported even without a deep link, with null arguments
                    onComplete(action.deepLink?.let { deepLinkArgumentsFactory().create(it) })
                }
            }
        }
    }

    /**
     * The factory is resolved from the singleton component on each Onboarded action instead of
     * being injected into this class.
     */
    private fun deepLinkArgumentsFactory(): DeepLinkArgumentsFactory =
        EntryPointAccessors.fromApplication(activity.applicationContext, ArgumentsFactoryProvider::class.java)
            .getDeepLinkArgumentsFactory()

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ArgumentsFactoryProvider {

        fun getDeepLinkArgumentsFactory(): DeepLinkArgumentsFactory
    }
}
