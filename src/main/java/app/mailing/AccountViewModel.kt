package app.mailing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.v_2
import app.account.AccountRepository
import app.event.Event
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.entity.MailingItem

/**
 * Each load or update subscribes to the repository and publishes the outcome into one of the v_2
 * holders through m.
 */
class AccountViewModel(private val accountRepository: AccountRepository) : ViewModel() {
    private val disposables = CompositeDisposable()
    private val _loading = v_2<Boolean>()
    private val _error = v_2<BasicError>()
    private val _customFields = v_2<List<CustomUserField>>()
    private val _mailingItems = v_2<List<MailingItem>>()
    private val _successEvent = v_2<Event<Boolean>>()
    private val _account = v_2<Account>()
    private val _errorEvent = v_2<Event<BasicError>>()
    private val _accountResult = v_2<Result<Account>>()

    /**
     * Both outcomes are wrapped in Result, so failures reach accountResult observers rather than
     * error.
     */
    fun loadAccount(){
        accountRepository.fetchAccount()
            .subscribeBy(
                onError = { _accountResult.m(Result.failure(it)) },
            onSuccess = { _accountResult.m(Result.success(it)) }
            )
            .addTo(disposables)
    }

    /**
     * A failed fold leaves customFields unchanged, and the error is not reported anywhere.
     */
    fun loadCustomFields() {
            accountRepository.fetchCustomUserFields()
                .subscribeBy(onNext = {
                    it.fold(
                        success = { customFields ->
                            _customFields.m(customFields)
                        },
                        error = {}
                    )
                })
                .addTo(disposables)
    }

    /**
     * The outcome of the registration is not published to any holder.
     */
    fun submitMailingList(ids: List<String>) {
        accountRepository.registerMailingLists(ids).subscribe().addTo(disposables)
    }

    /**
     * On success the account is replaced. A failure is sent once, as an Event on errorEvent.
     */
    fun updateProfile(dateOfBirth: DateTime?,
                      firstName: String?,
                      lastName: String?,
                      city: String?,
                      country: String?,
                      enableTracking: Boolean
    ){
        accountRepository.updateUserAccount(dateOfBirth, firstName, lastName, city, country, enableTracking)
            .subscribeBy(onNext = {
                it.fold(
                    success = {
                        _account.m(it)
                    },
                    error = {
                        _errorEvent.m(Event(it))
                    }
                )
            }).addTo(disposables)
    }

    /**
     * This uses the same split as updateProfile: account on success, a one-shot Event on
     * errorEvent.
     */
    fun updateAccountFromJson(params: JsonObject) {
        accountRepository.updateCustomUserValues(params)
            .subscribeBy(onNext = {
                it.fold(
                    success = {
                        _account.m(it)
                    },
                    error = {
                        _errorEvent.m(Event(it))
                    }
                )
            }).addTo(disposables)
    }

    /**
     * Every emission posts Event(true), whatever the emission carries.
     */
    fun verifyAccount() {
        accountRepository.completeOnboarding()
            .subscribeBy(onNext = {
                _successEvent.m(Event(true))
            }).addTo(disposables)
    }

    /**
     * Only a successful fetch updates mailingItems.
     */
    fun loadMailingItems(){
        accountRepository.fetchMailingList().subscribeBy(onSuccess = {
            _mailingItems.m(it)
        }).addTo(disposables)
    }

    /**
     * clear disposes every pending subscription, so repository calls cannot post into the holders
     * after the ViewModel is gone.
     */
    override fun onCleared() {
        disposables.clear()
    }

    val loading : v_2<Boolean> get() = _loading
    val error : v_2<BasicError> get() = _error
    val customFields: v_2<List<CustomUserField>> get() = _customFields
    val successEvent: v_2<Event<Boolean>> get() = _successEvent
    val accountResult: v_2<Result<Account>> get() = _accountResult
    val errorEvent: v_2<Event<BasicError>> get() = _errorEvent
    val account: v_2<Account> get() = _account
    val mailingItems: v_2<List<MailingItem>> get() = _mailingItems
}
