/*
 * Drives a settings screen that changes the member's email and name. Repository results become
 * SettingsEvents, and dispatch folds each event into the next SettingsState based on the current
 * one. Error pairs reported by the server go out separately as result events. State starts Idle,
 * and each subscription is collected so it can be disposed with the ViewModel.
 */
package app.changename

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import events.Event
import events.postEvent
import either.getOrThrow
import settings.SettingsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class SettingsViewModel(private val settingsRepository: SettingsRepository,
                        private val accountRepository: AccountRepository) : ViewModel() {

    val state = MutableLiveData<SettingsState>()
    private val resultEvents = MutableLiveData<Event<Pair<String, String>>>()
    /**
     * Read-only view of resultEvents for observers.
     */
    val result: LiveData<Event<Pair<String, String>>> = resultEvents
    private val disposables = CompositeDisposable()

    init {
        state.value = SettingsState.Idle(false)
    }

    /**
     * Reached from Failed. Each event maps straight to a state, and Done gives an Idle whose flag
     * is true only when both of its fields are null. A Failed event without a message becomes
     * "Unknown".
     */
    fun toStateFromEvent(event: SettingsEvent) =
            when (event) {
                is SettingsEvent.Done -> SettingsState.Idle(event.first == null && event.second == null,
                        event.first, event.second)
                is SettingsEvent.Pending -> SettingsState.Loading(event.value)
                is SettingsEvent.Changed -> SettingsState.Updated(event.value)
                is SettingsEvent.Failed -> SettingsState.Failed(event.message ?: "Unknown")
            }

    /**
     * While loading, Done and Pending keep the current state, and Changed carries the text already
     * being loaded, not the event's value, into Updated.
     */
    fun reduceInProgress(state: SettingsState.Loading, event: SettingsEvent) =
            when (event) {
                is SettingsEvent.Done -> state
                is SettingsEvent.Pending -> state
                is SettingsEvent.Changed -> SettingsState.Updated(state.text)
                is SettingsEvent.Failed -> SettingsState.Failed(event.message ?: "Unknown")
            }

    /**
     * Reached from Idle, with the same mapping as toStateFromEvent.
     */
    fun mapInitialEvent(event: SettingsEvent) =
            when (event) {
                is SettingsEvent.Done -> SettingsState.Idle(event.first == null && event.second == null, event.first, event.second)
                is SettingsEvent.Pending -> SettingsState.Loading(event.value)
                is SettingsEvent.Changed -> SettingsState.Updated(event.value)
                is SettingsEvent.Failed -> SettingsState.Failed(event.message ?: "Unknown")
            }

    /**
     * Does nothing if no state is set, and Updated absorbs every event. For example, Idle plus
     * Pending("a") gives Loading("a"), then Changed("b") gives Updated("a"), which stays there.
     */
    fun dispatch(event: SettingsEvent) {
        state.value?.let {
            state.value = when (it) {
                is SettingsState.Loading -> reduceInProgress(it, event)
                is SettingsState.Updated -> it
                is SettingsState.Idle -> mapInitialEvent(event)
                is SettingsState.Failed -> toStateFromEvent(event)
            }
        }
    }

    /**
     * A null email does nothing. An exception from getOrThrow ends in onError, which only prints
     * it, while an error pair from the server is posted as a result event.
     */
    fun updateEmail(email: String?) {
        email?.let {
            settingsRepository.changeEmail(it)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .map {
                        it.getOrThrow()
                    }
                    .subscribeBy(
                            onNext = {
                                val error = it.error
                                if (error == null) {
                                    // The cached account is updated before the state changes, and
                                    // this step is skipped when no account is current.
                                    accountRepository.getCurrentAccount()?.setEmail(email)
                                    dispatch(SettingsEvent.Changed(email))
                                } else resultEvents.postEvent(error)
                            },
                            onError = { it.printStackTrace() }
                    ).addTo(disposables)
        }
    }

    /** As [updateEmail], for the member's name. */
    fun updateName(name: String?) {
        // Unlike updateEmail, this sets no subscribe scheduler and leaves the cached account
        // untouched.
        name?.let {
            settingsRepository.changeName(it)
                    .map { it.getOrThrow() }
                    .subscribeBy(
                            onNext = {
                                val error = it.error
                                if (error == null) dispatch(SettingsEvent.Changed(name)) else resultEvents.postEvent(error)
                            },
                            onError = { it.printStackTrace() }
                    ).addTo(disposables)
        }
    }

    public override fun onCleared() {
        // Disposes every pending request so no callback reaches this ViewModel after it is
        // cleared.
        disposables.clear()
    }
}
