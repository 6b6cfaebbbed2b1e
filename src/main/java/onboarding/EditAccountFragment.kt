/*
 * Lets the user edit account details, then either ends onboarding or moves on to the walkthrough.
 * Each emission from the inflated EditAccountView's state starts a fetch of the onboarding state
 * through EditAccountViewModel. A switchMap pairs the latest view event with the view model's
 * result. A successful result either finishes the activity with RESULT_OK or replaces the screen
 * with the web-view walkthrough, and a failure shows an error through CommentErrorView.
 */
package onboarding

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import errors.CommentErrorView
import events.Event
import javax.inject.Inject
import io.reactivex.Single
import onboarding.OnBoardingState
import io.reactivex.rxkotlin.subscribeBy

abstract class EditAccountFragment : Fragment(R.layout.fragment_edit_account) {
    /**
     * Filled in by Hilt on the Impl subclass before onViewCreated runs.
     */
    @Inject
    internal lateinit var editAccountViewInflator: EditAccountView.Factory

    private lateinit var editAccountView: EditAccountView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before the two observers below, since both read editAccountView.state.
        editAccountView = editAccountViewInflator.create(R.id.contentContainer)
        val activity = requireActivity()
        // The factory is built from the hosting activity so the view model receives the
        // onboarding-state supplier from OnBoardingEntryPoint.
        val factory = EditAccountViewModel.createFactory(activity)
        val viewModel by viewModels<EditAccountViewModel> { factory }
        val snackbars = CommentErrorView(view)

        // Every state emission starts a new fetch, whatever the event holds.
        editAccountView
            .state
            .observe(viewLifecycleOwner) { onEditAccountEvent(viewModel, it) }
        createResultLiveData(viewModel).observe(viewLifecycleOwner) {
            handleEditAccountResult(snackbars, it)
        }
    }

    /**
     * Complete state ends the activity with RESULT_OK; otherwise the walkthrough fragment replaces
     * android.R.id.content through the parent fragment manager.
     */
    private fun handleOnBoardingState(state: OnBoardingState) {
        if (state.isComplete) {
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        } else {
            parentFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, WebViewFragment2.Impl())
                .commit()
        }
    }

    private fun createResultLiveData(
        viewModel: EditAccountViewModel
    ): LiveData<Pair<Event<Unit>, Result<OnBoardingState>>> {
        // Each new event re-subscribes to viewModel.result. LiveData hands a new observer its
        // current value, so if a result is already set, the new event is paired at once with that
        // earlier result before the fresh fetch completes.
        return editAccountView.state.switchMap {
            viewModel.result.map { result ->
                Pair(it, result)
            }
        }
    }

    private fun onEditAccountEvent(
        viewModel: EditAccountViewModel,
        event: Event<Unit>
    ) {
        viewModel.fetchOnBoardingState()
    }

    private fun handleEditAccountResult(
        snackbars: CommentErrorView,
        result: Pair<Event<Unit>, Result<OnBoardingState>>
    ) {
        val event = result.first
        val exception = result.second.exceptionOrNull()
        // On success the event's once-only content decides whether to act, so a repeated pair with
        // the same event is ignored.
        if (exception == null) {
            // Only react to an edit event once.
            event.getContentIfNotHandled()
                ?.run { handleOnBoardingState(result.second.getOrThrow()) }
        } else {
            // Errors are shown on every emission, without checking whether the event was already
            // handled.
            snackbars.showError(exception)
        }
    }

    // Concrete fragment built on the generated base class.
    @AndroidEntryPoint(EditAccountFragment::class)
    class Impl : Hilt_EditAccountFragment_Impl()

    /**
     * The supplier is called once per fetch, and each call gives a new Single to subscribe to.
     */
    class EditAccountViewModel(
        private val getOnOnBoardingState: () -> Single<OnBoardingState>
    ) : ViewModel() {
        private val mutableResult = MutableLiveData<Result<OnBoardingState>>()
        val result = mutableResult as LiveData<Result<OnBoardingState>>
        /**
         * Starts already disposed, so onCleared before any fetch disposes nothing.
         */
        private var disposable: Disposable = Disposables.disposed()

        override fun onCleared() {
            disposable.dispose()
        }

        fun fetchOnBoardingState() {
            // Each fetch overwrites the stored subscription, so onCleared disposes only the most
            // recent one.
            disposable = getOnOnBoardingState().subscribeBy(
                onError = { mutableResult.value = Result.failure(it) },
                onSuccess = { mutableResult.value = Result.success(it) }
            )
        }

        companion object {
            /**
             * The single initializer resolves the entry point from the application context and
             * turns it into a supplier scoped to the given activity.
             */
            fun createFactory(
                activity: ComponentActivity
            ) = viewModelFactory {
                initializer {
                    EditAccountViewModel(
                        OnBoardingEntryPoint.getEntryPoint(
                            activity.applicationContext
                        ).run {
                            getOnBoardingState(
                                activity
                            )
                        }
                    )
                }
            }
        }
    }
}
