/*
 * Keeps one account as JSON in private shared preferences under a single key. Saves and clears
 * become events on a subject. Those events are handled one at a time on the IO scheduler, where
 * the account is mapped to a DTO and serialized with Gson. Reads skip that queue and run when the
 * returned Maybe is subscribed, so a read straight after save can still return the earlier value.
 */
package app.account2

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import io.reactivex.CompletableSource
import io.reactivex.Maybe
import io.reactivex.Completable
import accounts.AccountCache
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.util.concurrent.Callable
import uk.co.valroro.disciple.core.kernel.model.entity.Account

class SharedPrefAccountStore(
    private val application: Application,
    private val gson: Gson,
    private val accountMapper: AccountMapper,
) : AccountCache {

    private sealed class AccountStoreEvent {
        object Clear : AccountStoreEvent()
        data class Save(val account: Account) : AccountStoreEvent()
    }

    constructor(application: Application, accountMapper: AccountMapper) : this(
        application,
        GsonBuilder().create(),
        accountMapper
    )

    private val events = PublishSubject.create<AccountStoreEvent>()

    private val disposables = CompositeDisposable()

    /**
     * Must stay after the property declarations above, because Kotlin runs initializers in order
     * and subscribe() uses both events and disposables.
     */
    init {
        subscribe()
    }

    // Writes and removals are queued and run one after another off the caller's thread
    private fun subscribe() {
        // concatMapCompletable waits for each write or removal to finish before starting the next,
        // so a save followed by clear leaves nothing stored.
        disposables.add(
            events.observeOn(Schedulers.io()).concatMapCompletable(::handleEvent)
                .subscribeOn(Schedulers.io())
                .subscribe(::noOp, ::logError)
        )
    }

    /**
     * Each event's error is logged and swallowed here so the outer chain stays subscribed; without
     * onErrorComplete one failed write would stop every later event.
     */
    private fun handleEvent(event: AccountStoreEvent): CompletableSource = when (event) {
        is AccountStoreEvent.Clear -> Completable.fromAction(::clearAccountEvent)
        is AccountStoreEvent.Save -> Completable.fromAction { saveAccountEvent(event) }
    }.doOnError(::logError).onErrorComplete()

    private fun saveAccountEvent(event: AccountStoreEvent.Save) = writeAccount(event.account)

    private fun clearAccountEvent() = removeAccount()

    private fun noOp() {}

    private fun logError(e: Throwable) {
        Log.e("SharedPrefAccountStore", "Failed to create preference", e)
    }

    private fun readAccountCallable(): Account? {
        return readAccountFromCache2()
    }

    private fun readAccountFromCache2(): Account? {
        // A missing, empty or whitespace-only value yields null, which read() turns into an empty
        // Maybe.
        val json = getPreferences().getString("UserData", null)
        return if (json != null && !json.isBlank()) {
            // Only malformed JSON is caught; an exception from the mapper propagates and makes
            // read() emit an error.
            try {
                val accountDto = gson.fromJson(json, AccountDto2::class.java) // reading the cache
                accountMapper.map(accountDto)
            } catch (e: JsonSyntaxException) {
                Log.e("SharedPrefSessionStore", "Failed to load account from shared preferences", e)
                null
            }
        } else {
            null
        }
    }

    private fun writeAccount(account: Account) {
        val accountDto = account
            .let(accountMapper::mapToDto)
        val json = gson.toJson(accountDto)
        getPreferences().edit()
            .putString("UserData", json)
            .apply()
    }

    override fun save(account: Account) = events.onNext(AccountStoreEvent.Save(account))

    override fun clear() = events.onNext(AccountStoreEvent.Clear)

    private fun getPreferences(): SharedPreferences {
        return application.getSharedPreferences(
            Account::class.java.name,
            Context.MODE_PRIVATE
        )
    }

    private fun removeAccount() {
        getPreferences().edit()
            .remove("UserData")
            .apply()
    }

    override fun read(): Maybe<Account> {
        val action: Callable<out Account?> = Callable(::readAccountCallable)
        // fromCallable runs the read on the subscribing thread at subscription time; a null result
        // completes empty.
        return Maybe.fromCallable(action)
    }

    companion object
}
