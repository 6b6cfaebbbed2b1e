/*
 * Decides whether the user still needs onboarding and reports the outcome to a caller-supplied
 * callback as an Action. It is registered as a lifecycle observer. On ON_CREATE of a Fragment or
 * ComponentActivity it resolves the OnboardingState entry point and an OnBoardingViewModel, then
 * subscribes to the view model's result events. A caller must then set the callback through
 * observeResult or observeOnboarding; the latter triggers a load whose state picks between
 * reporting Onboarded directly or launching OnBoardingActivity. That activity's result comes back
 * through the launcher built in init. ON_DESTROY drops the launcher and the view model.
 */
package uk.co.valroro.feature.onboarding.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.webkit.WebViewFeature
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import di.EntryPointLookup
import errors.CommentErrorView
import events.Event
import events.observeEvent
import events.postEvent
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.subscribeBy
import onboarding.OnBoardingEntryPoint
import onboarding.getOnBoardingState
import onboarding.OnBoardingState

/**
 * The constructor argument is called once, in init, with the result handler, and must return the
 * launcher that later starts OnBoardingActivity.
 */
class OnBoardingNavigation(
    activityResultLauncher: (action: (Result<String?>) -> Unit) -> ActivityResultLauncher<OnBoardingActivity.Mode>
) : LifecycleEventObserver {

    private var launcher: ActivityResultLauncher<OnBoardingActivity.Mode>?
    private var onResultCallback: ((Action) -> Unit)? = null

    /**
     * Stays null until ON_CREATE, so an early observeResult call sees no state and reports
     * Onboarded.
     */
    private var onboardingState: OnboardingState? = null
    private var viewModel: OnBoardingViewModel? = null

    init {
        // A failed onboarding flow is reported as skipped
        launcher = activityResultLauncher { result ->
            if (result.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked; the deep link itself
                // may still be null.
                val deepLink = result.getOrThrow()
                onResultCallback?.invoke(Action.Onboarded(deepLink))
            } else {
                onResultCallback?.invoke(Action.Skip)
            }
        }
    }

    /**
     * Not registered launches ACCOUNT mode. Registered with the walkthrough skipped reports
     * Onboarded at once. Registered and not skipped launches WALKTHROUGH only when the WebView
     * supports web message listeners, and otherwise reports Onboarded.
     */
    private fun handleSessionResult(onBoardingState: OnBoardingState) =
        if (onBoardingState.isRegistered) {
            if (onBoardingState.isWalkthroughSkipped) {
                onResultCallback?.invoke(Action.Onboarded())
            } else {
                if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                    launcher?.launch(OnBoardingActivity.Mode.WALKTHROUGH)
                } else {
                    onResultCallback?.invoke(Action.Onboarded())
                }
            }
        } else {
            launcher?.launch(OnBoardingActivity.Mode.ACCOUNT)
        }

    /**
     * Reads only the cached isOnboarded flag and never calls load, so it needs no view model.
     */
    fun observeResult(onResult: (Action) -> Unit) {
        onResultCallback = onResult
        // Comparing with false sends both true and null (no state yet) to the Onboarded branch.
        if (onboardingState?.isOnboarded == false) {
            if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                launcher?.launch(OnBoardingActivity.Mode.WALKTHROUGH)
            } else {
                onResult(Action.Onboarded())
            }
        } else {
            onResult(Action.Onboarded())
        }
    }

    /**
     * Before ON_CREATE or after ON_DESTROY the view model is null, so nothing loads and the
     * callback is not invoked.
     */
    fun observeOnboarding(onResult: (Action) -> Unit) {
        onResultCallback = onResult
        viewModel?.load()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            if (source is Fragment) {
                onboardingState = EntryPointLookup.get(source.requireContext().applicationContext, OnboardingState::class.java)
                val activity = source.requireActivity()
                // The view model is scoped to the fragment, but its factory is built from the host
                // activity. Results are observed with the activity as lifecycle owner.
                val viewModelDelegate = source.viewModels<OnBoardingViewModel> { OnBoardingViewModel.createFactory(activity) }
                val viewModel = viewModelDelegate.value
                this.viewModel = viewModel
                bindResult(viewModel, activity, activity)
            }
            if (source is ComponentActivity) {
                onboardingState = EntryPointLookup.get(source.applicationContext, OnboardingState::class.java)
                val viewModel = source.viewModels<OnBoardingViewModel> { OnBoardingViewModel.createFactory(source) }.value
                this.viewModel = viewModel
                bindResult(viewModel, source, source)
            }
        }
        // Nulling these makes later launch and load calls silent no-ops instead of using a
        // destroyed owner.
        if (event == Lifecycle.Event.ON_DESTROY) {
            launcher = null
            viewModel = null
        }
    }

    private fun bindResult(viewModel: OnBoardingViewModel, context: Activity, lifecycleOwner: LifecycleOwner) {
        // A failed load shows an error view and reports Skip, the same outcome as a failed
        // onboarding activity.
        viewModel.result.observeEvent(lifecycleOwner) { result ->
            result.fold(
                onSuccess = this::handleSessionResult,
                onFailure = { error ->
                    CommentErrorView(context).show(error)
                    onResultCallback?.invoke(Action.Skip)
                },
            )
        }
    }

    sealed interface Action {
        object Skip : Action
        data class Onboarded(val deepLink: String? = null) : Action
    }

    class OnBoardingViewModel(
        private val loadSource: () -> Single<OnBoardingState>
    ) : ViewModel() {

        private val _result = MutableLiveData<Event<Result<OnBoardingState>>>()
        val result: LiveData<Event<Result<OnBoardingState>>> = _result

        /**
         * Starts out already disposed, so the first dispose call in load does nothing.
         */
        private var disposable: Disposable = Disposables.disposed()

        fun load() {
            // Cancelling the previous subscription means repeated load calls deliver only the
            // newest request's result.
            disposable.dispose()
            disposable = loadSource()
                .subscribeBy(
                    onError = { error -> _result.postEvent(Result.failure(error)) },
                    onSuccess = { value -> _result.postEvent(Result.success(value)) }
                )
        }

        override fun onCleared() {
            disposable.dispose()
            super.onCleared()
        }

        companion object {
            /**
             * The entry point is looked up from the application context, while the activity itself
             * is passed to getOnBoardingState to build the source.
             */
            fun createFactory(activity: ComponentActivity): ViewModelProvider.Factory = viewModelFactory {
                initializer {
                    val entryPoint = OnBoardingEntryPoint.getEntryPoint(activity.applicationContext)
                    OnBoardingViewModel(entryPoint.getOnBoardingState(activity))
                }
            }
        }
    }

    /**
     * A Hilt entry point on the singleton component, fetched through EntryPointLookup on ON_CREATE
     * to read the isOnboarded flag.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface OnboardingState {
        val isOnboarded: Boolean
    }
}
