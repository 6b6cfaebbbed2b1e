/*
 * Drives starting a live stream from a fragment. launch checks connectivity, shows a progress
 * dialog and asks the view model to check stream availability on an IO thread. The view model
 * posts one-shot events, which this class observes on the fragment's view lifecycle: it dismisses
 * the dialog and then either offers a retry or launches the broadcast activity. The launcher is
 * registered on ON_CREATE and the observer on ON_START, so this object has to observe the
 * fragment's lifecycle from creation. The result contract turns the activity's reply into the
 * success or cancel callback that launch stored.
 */
package uk.co.valroro.domain.livechat

import javax.inject.Provider
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.DeviceHelper
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import common.resources.showDialogFragment
import events.Event
import events.observeEvent
import app.livestream2.LiveStreamManager
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import app.fragment.ProgressDialogFragment
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.lippert.R
import errors.CommentErrorView
import java.util.concurrent.CancellationException

class LiveStreamNavigation(
    private val fragment: Fragment,
    private val viewModel: LiveStreamViewModel,
    private val network: DeviceHelper
) : LifecycleEventObserver {

    /**
     * Hilt entry point through which the singleton component supplies the view model provider and
     * the network helper.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface NavigationDependencies {
        val viewModelProvider: Provider<LiveStreamViewModel>
        val network: DeviceHelper
    }

    class LiveStreamViewModel(private val liveStreamRepository: LiveStreamManager) : ViewModel() {
        /**
         * Every state carries the group key, so a retry or a launch can reuse it without storing
         * it elsewhere.
         */
        sealed class State {
            data class Started(val groupKey: String? = null) : State()
            data class Failure(val throwable: Throwable, val groupKey: String?) : State()
            data class Error(val message: String, val groupKey: String?) : State()
        }

        private val disposables = CompositeDisposable()
        private val mutableState = MutableLiveData<Event<State>>()
        val state: LiveData<Event<State>> = mutableState

        /**
         * Each call adds a new subscription. There is no observeOn, so results are posted with
         * postValue from the IO thread. A left value of the fold becomes Error with its message, a
         * right value becomes Started, and an upstream exception becomes Failure.
         */
        fun startLiveStream(groupKey: String?) {
            liveStreamRepository.checkStreamAvailability()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        Log.e("LiveStreamNavigation", "Failed to start live stream", it)
                        mutableState.postValue(Event(State.Failure(it, groupKey)))
                    },
                    onNext = { either ->
                        either.fold(
                            { error -> mutableState.postValue(Event(State.Error(error.errorMessage, groupKey))) },
                            { mutableState.postValue(Event(State.Started(groupKey))) }
                        )
                    }
                )
                .addTo(disposables)
        }

        override fun onCleared() {
            // Drops pending subscriptions so a running check posts nothing after the view model is
            // cleared.
            disposables.clear()
        }
    }

    private var resultLauncher: ActivityResultLauncher<String?>? = null

    /**
     * Hold the callbacks from the most recent launch call; a later launch replaces them.
     */
    private var onSuccess: ((String?, String?) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    /**
     * On success the pair is unpacked into stream id and group key, and either may be null. Any
     * failure, including the CancellationException produced by the contract, goes to onCancel.
     */
    private fun onResult(result: Result<Pair<String?, String?>>) {
        if (result.isSuccess) {
            val (streamId, groupKey) = result.getOrThrow()
            onSuccess?.invoke(streamId, groupKey)
        } else {
            onCancel?.invoke()
        }
    }

    fun launch(groupKey: String? = null, onSuccess: ((String?, String?) -> Unit)? = null, onCancel: (() -> Unit)? = null) {
        this.onSuccess = onSuccess
        this.onCancel = onCancel
        val context = fragment.requireActivity()
        // When offline, neither a progress dialog nor a view model call happens, and only the
        // error view is shown.
        if (network.isOnline) startStream(groupKey)
        else CommentErrorView(context).show(context.getString(R.string.no_internet_live_streaming))
    }

    private fun showError(message: String?, groupKey: String?) {
        val context = fragment.requireActivity()
        fragment.showDialogFragment {
            it.setTitle(context.getString(R.string.livestream_live_streaming_title))
            it.setMessage(message ?: context.getString(R.string.something_wrong))
            it.setPositiveText(context.getString(R.string.retry))
            it.setNegativeText(context.getString(R.string.cancel_button))
            // Retry reruns the whole start sequence with the same group key, including a new
            // progress dialog.
            it.setPositiveClickListener { startStream(groupKey) }
        }.show()
    }

    private var progressDialog: ProgressDialogFragment? = null

    /**
     * Records which view lifecycle owner already observes state. A repeated ON_START on the same
     * view adds no second observer, while a recreated view gets a fresh one.
     */
    private var observedOwner: LifecycleOwner? = null

    private fun startStream(groupKey: String?) {
        // The dialog is kept so that the next state event can dismiss it.
        progressDialog = ProgressDialogFragment.newInstance(false).apply {
            show(fragment.parentFragmentManager, "progress")
        }
        viewModel.startLiveStream(groupKey)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            resultLauncher = fragment.registerForActivityResult(LiveStreamResultContract()) { onResult(it) }
        }
        if (event == Lifecycle.Event.ON_START && observedOwner !== fragment.viewLifecycleOwner) {
            observedOwner = fragment.viewLifecycleOwner
            viewModel.state.observeEvent(fragment.viewLifecycleOwner) { state ->
                progressDialog?.dismiss()

                when (state) {
                    is LiveStreamViewModel.State.Failure -> showError(null, state.groupKey)
                    is LiveStreamViewModel.State.Error -> showError(state.message, state.groupKey)
                    is LiveStreamViewModel.State.Started -> resultLauncher?.launch(state.groupKey)
                }
            }
        }
    }

    class LiveStreamResultContract : ActivityResultContract<String?, Result<Pair<String?, String?>>>() {
        override fun createIntent(context: Context, input: String?): Intent =
            ArtistBroadcastActivity2.createIntent(context, input)

        // Any result other than OK is reported as a cancellation
        override fun parseResult(resultCode: Int, intent: Intent?): Result<Pair<String?, String?>> = when (resultCode) {
            // Example: RESULT_OK with livestream_id "a" and no group_key_param gives success of
            // ("a", null). RESULT_OK with a null intent gives success of (null, null). Any other
            // code falls to null and becomes failure of CancellationException.
            Activity.RESULT_OK -> intent?.getStringExtra("livestream_id") to intent?.getStringExtra("group_key_param")
            else -> null
        }?.run { Result.success(this) } ?: Result.failure(CancellationException())
    }
}
