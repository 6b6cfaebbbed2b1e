/*
 * Turns a loaded paywall into a DeleteAccountPage and runs account deletion, publishing each
 * outcome as a Result in LiveData so that failures reach observers as values rather than
 * exceptions. Deletion outcomes are posted through postEvent, which wraps them in an Event, while
 * the page is posted as a plain Result. Both subscriptions share one CompositeDisposable that
 * onCleared clears, so callbacks stop once the ViewModel is discarded.
 */
package app.navigation

import account.DeleteAccountAction
import account.DeleteAccountResult
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import events.Event
import events.postEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Provider
import paywall.GetPaywall
import uk.co.valroro.feature.settings.account.ui.DeleteAccountPageFactory

class DeleteAccountViewModel(
    private val deleteAccountPageFactory: DeleteAccountPageFactory,
    private val getPaywall: GetPaywall,
    private val deleteAccountAction: DeleteAccountAction
) : ViewModel() {

    private val disposables = CompositeDisposable()

    private val paywallState = MutableLiveData<Result<DeleteAccountPage>>()
    val paywallData: LiveData<Result<DeleteAccountPage>> = paywallState

    private val accountState = MutableLiveData<Event<Result<DeleteAccountResult>>>()
    val accountStateData: LiveData<Event<Result<DeleteAccountResult>>> = accountState

    /**
     * Each call adds a new subscription, so overlapping calls both post and the one that finishes
     * last sets the value. postValue may be called from any thread, and no observeOn is applied
     * here.
     */
    fun loadPaywall() {
        getPaywall().map { paywall ->
            deleteAccountPageFactory.create(paywall)
        }.subscribeBy(
            onError = { e ->
                Log.e(TAG, "Failed to load paywall data", e)
                paywallState.postValue(Result.failure(e))
            },
            onSuccess = { page ->
                paywallState.postValue(Result.success(page))
            }
        ).addTo(disposables)
    }

    /**
     * The flag is passed unchanged to deleteAccountAction, and the response is posted as a success
     * Result.
     */
    fun deleteAccount(deleteFollowerContent : Boolean) {
        deleteAccountAction(deleteFollowerContent).subscribeBy(
            onError = { error ->
                Log.e(TAG, "Failed to delete account", error)
                accountState.postEvent(Result.failure(error))
            },
            onSuccess = { response ->
                accountState.postEvent(Result.success(response))
            }
        ).addTo(disposables)
    }

    override fun onCleared() {
        disposables.clear()
    }

    companion object {
        private const val TAG = "DeleteAccountViewModel"

        /**
         * The factory ignores modelClass and always returns a new instance from the provider
         * through an unchecked cast, so a caller asking for another ViewModel type gets a
         * ClassCastException on its own side.
         */
        fun factory(viewModelProvider: Provider<DeleteAccountViewModel>): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return viewModelProvider.get() as T
                }
            }
        }
    }
}
