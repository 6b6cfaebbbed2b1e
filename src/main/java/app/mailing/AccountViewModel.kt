/*
 * Exposes the account repository's calls to the UI as observable LiveData holders. Each public
 * method starts one subscription and adds it to a shared CompositeDisposable, which onCleared
 * empties so that no callback posts after the view model is gone. Results arrive through
 * postValue, so they can come from any thread and reach observers on the main thread.
 * Single-result calls take onSuccess and onError, while the streaming calls emit wrappers that are
 * folded into a success holder or an error holder. Lasting state such as account, customFields and
 * mailingItems keeps its latest value, and one-shot outcomes are wrapped in Event.
 */
package app.mailing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.account.AccountRepository
import events.Event
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import javax.inject.Inject
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.entity.MailingItem

/**
 * Each load or update subscribes to the repository and publishes the outcome into one of the MutableLiveData
 * holders through postValue.
 */
class AccountViewModel @Inject constructor(private val accountRepository: AccountRepository) : ViewModel() {
    /**
     * Every subscription below is added here, so a single clear in onCleared disposes all of them
     * together.
     */
    private val disposables = CompositeDisposable()
    private val _loading = MutableLiveData<Boolean>()
    private val _error = MutableLiveData<BasicError>()
    private val _customFields = MutableLiveData<List<CustomUserField>>()
    private val _mailingItems = MutableLiveData<List<MailingItem>>()
    private val _successEvent = MutableLiveData<Event<Boolean>>()
    private val _account = MutableLiveData<Account>()
    private val _errorEvent = MutableLiveData<Event<BasicError>>()
    /**
     * Kotlin Result lets one holder carry either the fetched account or the throwable, so
     * observers branch on a single value.
     */
    private val _accountResult = MutableLiveData<Result<Account>>()

    fun loadAccount(){
        // Because an onError handler is supplied, a failed fetch becomes a Result.failure for
        // observers instead of going to RxJava's global error handler.
        accountRepository.fetchAccount()
            .subscribeBy(
                onError = { _accountResult.postValue(Result.failure(it)) },
            onSuccess = { _accountResult.postValue(Result.success(it)) }
            )
            .addTo(disposables)
    }

    fun loadCustomFields() {
            // Only success emissions are posted, and an error emission leaves customFields at its
            // last value.
            accountRepository.fetchCustomUserFields()
                .subscribeBy(onNext = {
                    it.fold(
                        success = { customFields ->
                            _customFields.postValue(customFields)
                        },
                        error = {}
                    )
                })
                .addTo(disposables)
    }

    fun submitMailingList(ids: List<String>) {
        // Nothing is posted for this call. The subscription is kept only so that onCleared can
        // dispose it.
        accountRepository.registerMailingLists(ids).subscribe().addTo(disposables)
    }

    fun updateProfile(locale: String?,
                      firstName: String?,
                      lastName: String?,
                      profileDescription: String?,
                      displayName: String?,
                      isCreateFlow: Boolean
    ){
        // The arguments are passed in a different order from updateProfile's own parameters, with
        // locale fourth. The first argument is always null and the sixth is always true.
        accountRepository.updateUserAccount(null, firstName, lastName, locale, profileDescription, true, displayName, isCreateFlow)
            .subscribeBy(onNext = {
                it.fold(
                    success = {
                        _account.postValue(it)
                    },
                    error = {
                        _errorEvent.postValue(Event(it))
                    }
                )
            }).addTo(disposables)
    }

    /**
     * On success loading is posted, which moves the form on to completing onboarding; a failure
     * is a one-shot Event on errorEvent, as in updateProfile.
     */
    fun updateAccountFromJson(params: JsonObject) {
        // params goes to the repository exactly as given, and the view model never reads its
        // fields.
        accountRepository.updateCustomUserValues(params)
            .subscribeBy(onNext = {
                it.fold(
                    success = {
                        _loading.postValue(false)
                    },
                    error = {
                        _errorEvent.postValue(Event(it))
                    }
                )
            }).addTo(disposables)
    }

    fun verifyAccount() {
        // Every emission posts Event(true), whatever value it carries, so each completion shows up
        // as a fresh success event.
        accountRepository.completeOnboarding()
            .subscribeBy(onNext = {
                _successEvent.postValue(Event(true))
            }).addTo(disposables)
    }

    fun loadMailingItems(){
        // The empty onError keeps a failure away from the global handler, and mailingItems keeps
        // its previous list.
        accountRepository.fetchMailingList().subscribeBy(onError = {}, onSuccess = {
            _mailingItems.postValue(it)
        }).addTo(disposables)
    }

    override fun onCleared() {
        // clear disposes every held subscription but leaves the container itself reusable.
        disposables.clear()
    }

    /**
     * Each getter returns the same backing instance, so observing loading is the same as observing
     * _loading.
     */
    val loading : MutableLiveData<Boolean> get() = _loading
    val error : MutableLiveData<BasicError> get() = _error
    val customFields: MutableLiveData<List<CustomUserField>> get() = _customFields
    val successEvent: MutableLiveData<Event<Boolean>> get() = _successEvent
    val accountResult: MutableLiveData<Result<Account>> get() = _accountResult
    val errorEvent: MutableLiveData<Event<BasicError>> get() = _errorEvent
    val account: MutableLiveData<Account> get() = _account
    val mailingItems: MutableLiveData<List<MailingItem>> get() = _mailingItems
}
