/*
 * Exposes account, login, registration, mailing, onboarding and avatar operations of
 * AccountService as RxJava streams that run on the io scheduler. Most of them turn stream errors
 * into Either.Left through the companion mappers. The current account lives in a BehaviorSubject.
 * The init block seeds it from the account store, and fetchAccount, updateUserAccount and
 * updateCustomUserValues save each newly built account to the store and push it into the subject.
 * resetAccountSubject empties both, so getCurrentAccount returns null until a stored account is
 * read or a new fetch succeeds.
 */
package app.account

import javax.inject.Inject
import javax.inject.Singleton
import android.util.Log

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import either.Either
import either.fromLeft
import either.fromRight
import either.map
import either.toBasicError
import either.toFailure

import upload.UploadListener
import upload.UploadService

import auth.LoginResponse

import groups.GroupsRepository

import app.account.mapper.AccountMapper

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import org.joda.time.DateTime

import session.LoginDataVault
import session.Session

import okhttp3.ResponseBody

import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.service.account.dto.AccountResponseDto
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.value.BadgesResponse
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.entity.MailingItem
import uk.co.valroro.disciple.core.repository.account.model.entity.MarketingPreferences
import uk.co.valroro.disciple.core.repository.account.model.value.RegisterError
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.service.account.AccountService
import uk.co.valroro.disciple.core.service.account.dto.AccountInviteLinkDto
import uk.co.valroro.disciple.core.service.account.dto.CreateAvatarResponseDto
import uk.co.valroro.disciple.core.service.account.dto.DigestEmailRequestDto
import uk.co.valroro.disciple.core.service.account.dto.EmailParamDto
import uk.co.valroro.disciple.core.service.account.dto.LegalDocumentUpdateParamDto
import uk.co.valroro.disciple.core.service.account.dto.LoginParamDto
import uk.co.valroro.disciple.core.service.account.dto.MagicLinkParamDto
import uk.co.valroro.disciple.core.service.account.dto.MailingResponseDto
import uk.co.valroro.disciple.core.service.account.dto.PasswordResetParamDto
import uk.co.valroro.disciple.core.service.account.dto.RegisterParamDto
import uk.co.valroro.disciple.core.service.account.dto.RegisterResponseDto
import uk.co.valroro.disciple.core.service.account.dto.UpdateAccountRequestDto

/**
 * Singleton, so the account subject and the init-time store read are shared by every injector of
 * this repository.
 */
@Singleton
class AccountRepository @Inject constructor(
        private val accountService: AccountService,
        private val uploadService: UploadService,
        private val groupsRepository: GroupsRepository,
        private val loginDataVault: LoginDataVault,
        private val accountStoreProxy: AccountStoreProxy) {

    /**
     * A var because resetAccountSubject swaps in a fresh subject. Its value holds the latest
     * account pushed, which getCurrentAccount reads.
     */
    private var accountSubject = BehaviorSubject.create<Account>()
    /**
     * Starts as an already-disposed placeholder so the field is non-null before
     * subscribeToStoredAccount assigns the real subscription.
     */
    private var disposable: Disposable = Disposables.disposed()

    /**
     * Runs at construction, so a stored account can reach the subject before any network call. The
     * read is asynchronous, so the value may still be null just after construction.
     */
    init {
        subscribeToStoredAccount()
    }

    /**
     * observeOn comes before subscribeOn, so the request runs on io but the caller receives the
     * preferences on the main thread.
     */
    fun fetchDigestEmailStatus(): Single<MarketingPreferences> =
            accountService.getDigestEmailStatus()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())

    /**
     * The mapping to MailingItem runs on io because it comes after observeOn.
     */
    fun fetchMailingList(): Single<List<MailingItem>> =
            accountService.getMailingList()
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map(::toMailingItems)

    /**
     * onErrorReturn comes before the map, so a failed request becomes a Left. unwrapCustomFields
     * then converts only a successful JSON result into fields.
     */
    fun fetchCustomUserFields(): Observable<Either<BasicError, ArrayList<CustomUserField>>> =
            accountService.getCustomUserFields()
                    .onErrorReturn(::toCustomFieldsError)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map(::unwrapCustomFields)

    /**
     * zip waits for both the account and the groups. If either fails, the Single fails with no
     * Either conversion. The zipper saves the built account, and doOnSuccess then pushes it into
     * the subject.
     */
    fun fetchAccount() : Single<Account> {
        return Single.zip(accountService.getAccount(), groupsRepository.getGroups()
                , BiFunction { accountResult, groupsResult ->
                         val account = AccountMapper.toAccount(accountResult.user, ArrayList(groupsResult))
            Log.e("ERROR_TAG_AA","LOAD_USER_REQ_1")
                    account.updateAccountCache()
                    account
                }
        ).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(accountSubject::onNext)

    }

    /**
     * Null before the first stored or fetched account arrives, and again after
     * resetAccountSubject.
     */
    fun getCurrentAccount(): Account? = accountSubject.value

    /**
     * Same result as getCurrentAccount under another name.
     */
    fun account(): Account? = getCurrentAccount()

    /** The groups of the member, as the backend has them now. */
    fun loadUserGroups(): Single<List<Group>> = fetchAccount().map { it.groups }


    /**
     * The map stores the session on success. onErrorReturn comes after the map, so a throw inside
     * saveLoginSession also ends as a Left.
     */
    fun login(email: String, password: String): Observable<Either<BasicError, Session>> =
            accountService.login(LoginParamDto(email, password))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(::saveLoginSession)
                    .onErrorReturn(::toLoginError)

    /**
     * The service Either is returned unchanged, and stream errors are not converted.
     */
    fun logout(registrationId: String): Observable<Either<BasicError, String>> =
            accountService.logout(registrationId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())

    /**
     * Follows the same path as login, including storing the session in loginDataVault.
     */
    fun loginWithMagicLink(code: String): Observable<Either<BasicError, Session>> =
            accountService.magicLinkLogin(MagicLinkParamDto(code))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(::saveMagicLinkSession)
                    .onErrorReturn(::toMagicLinkError)


    /**
     * On success the caller gets back the email it passed in. Any Left is replaced by a fresh
     * BasicError, so the service's error detail is dropped.
     */
    fun requestMagicLinkCode(email: String): Observable<Either<BasicError, String>> =
            accountService.magicLinkRequestCode(EmailParamDto(email))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map { result -> mapRequestCodeResult(email, result) }
                    .onErrorReturn(::toRequestCodeError)

    /**
     * A pass-through of the service result, with only the schedulers set.
     */
    fun fetchReferralInviteLink(): Observable<Either<BasicError, AccountInviteLinkDto>> =
            accountService.referralInviteLink()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())


    /**
     * Builds the Account from the register response without groups. It neither saves the account
     * nor pushes it into the subject.
     */
    fun register(email: String,
                 password: String,
                 birthDayNumeric: Int,
                 birthMonthNumeric: Int): Observable<Either<RegisterError, Account>> =
            accountService.register(RegisterParamDto(email, password, birthDayNumeric, birthMonthNumeric))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(::mapRegisterResult)
                    .onErrorReturn(::toRegisterError)

    /**
     * concat subscribes to each unsubscribeFromTopic call in turn and stops at the first error.
     * Once all complete, the same ids list is emitted. An empty list completes at once and emits
     * the empty list.
     */
    fun fetchAllByIds(ids: List<String>): Single<List<String>> =
            Completable.concat(
                    ids.map {
                        accountService.unsubscribeFromTopic(it)
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .toSingle { ids }


    /**
     * Null documentId or version values are passed into the DTO as they are.
     */
    fun reportLegalDocuments(documentId: Int?,
                             version: Int?): Observable<Either<BasicError, LegalDocumentUpdateParamDto>> =
            accountService.reportLegalDocuments(LegalDocumentUpdateParamDto(documentId, version))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())


    /** Signs the member up to each of the mailing lists. */
    fun registerMailingLists(ids: List<String>): Completable =
            Observable.fromIterable(ids)
                    .flatMapCompletable(accountService::registerMailingList)
                    .subscribeOn(Schedulers.io())

    /**
     * A pass-through, and the service's result is not remapped.
     */
    fun requestPasswordReset(email: String): Observable<Either<BasicError, String>> =
            accountService.requestPasswordReset(PasswordResetParamDto(email))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())

    /**
     * The flags go through the DTO's toHashMap, null ones included. The result is delivered on the
     * main thread.
     */
    fun updateDigestEmailStatus(newsletter2017: Boolean?,
                                newsletterDeals: Boolean?,
                                newsletterProduction: Boolean?,
                                newsletterEvent: Boolean?,
                                newsletterCampaign: Boolean?): Single<MarketingPreferences> {
        return accountService.setDigestEmailStatus(DigestEmailRequestDto(
                newsletter2017,
                newsletterDeals,
                newsletterProduction,
                newsletterEvent,
                newsletterCampaign).toHashMap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A failed update becomes a Left, which zipAccountWithGroups forwards without a reload. A
     * Right triggers a fresh account and groups fetch. switchMapSingle drops a pending reload when
     * a newer result arrives.
     */
    fun updateCustomUserValues(values: JsonObject): Observable<Either<BasicError, Account>> =
            accountService.updateCustomUserValues(values)
                    .onErrorReturn(::toUpdateUserError)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .switchMapSingle(::zipAccountWithGroups)

    fun updateUserAccount(dob: DateTime?,
                          firstName: String?,
                          lastName: String?,
                          location: String?,
                          bio: String?,
                          isPublic: Boolean,
                          displayName: String? = null,
                          isCreateFlow: Boolean = false): Observable<Either<BasicError, Account>> {

       // Only the first emission is used. singleOrError fails if the service stream completes
       // empty.
       val updateAccountObserver = accountService.updateUserAccount(
               UpdateAccountRequestDto(dob,
                firstName, lastName, location, bio, isPublic, displayName, isCreateFlow)).take(1).singleOrError()


        // The zipper saves the account and pushes it into the subject before returning it.
        // onErrorReturn turns a failure anywhere in the zip into a Left.
        return Single.zip(updateAccountObserver, groupsRepository.getGroups() , BiFunction<Either<BasicError, AccountResponseDto>, List<Group>, Either<BasicError, Account>> { accountResult, groupsResult ->
            val account = AccountMapper.toAccount(accountResult.fromRight()!!.user, ArrayList(groupsResult))
            Log.e("ERROR_TAG_AA","UPDATE_USER_REQ_2")
            account.updateAccountCache()
            accountSubject.onNext(account)
            Either.Right(account)
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .onErrorReturn(::toUserUpdateError)
                .toObservable()
    }

    /**
     * Default UploadOptions are used, and the upload stream's events drive the avatar request.
     */
    fun uploadAvatar(file: UploadMediaFile,
                     listener: UploadListener): Observable<Either<BasicError, CreateAvatarResponseDto>> {
        val options = UploadOptions()

        // switchMap cancels an in-flight avatar request when a newer upload event arrives.
        return uploadService.uploadFile(listOf(file),listener,options)
                .switchMap(::toAvatarUploadResult)
    }

    /**
     * Replaces the subject instead of emitting into it, so its value reads null afterwards. It
     * also clears the persisted account.
     */
    fun resetAccountSubject() {
        accountSubject = BehaviorSubject.create<Account>()
        accountStoreProxy.clear()
    }

    /**
     * A failed request becomes a Left, and a success passes the response body through unchanged.
     */
    fun completeOnboarding(): Observable<Either<BasicError, ResponseBody>> =
            accountService.completeOnboarding()
                    .onErrorReturn(::toCompleteOnboardingError)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())

    /**
     * Each account the store emits goes into the current subject. Errors are only logged, so the
     * subject stays empty.
     */
    private fun subscribeToStoredAccount() {
        disposable = accountStoreProxy.read()
                .subscribeOn(Schedulers.io())
                .subscribe({ this.setCachedAccount(it) }, { logLoadError(it) })

    }

    private fun setCachedAccount(cachedAccount: Account) {
        accountSubject.onNext(cachedAccount)
    }

    /**
     * Written as an extension so the zippers can call account.updateAccountCache() on the account
     * they just built.
     */
    private fun Account.updateAccountCache() {
        accountStoreProxy.save(this)
    }

    /**
     * On a Right, its dto is converted to a Session, stored in loginDataVault and returned as a
     * Right. Otherwise the original Left error is returned.
     */
    private fun saveLoginSession(result: Either<BasicError, LoginResponse>): Either<BasicError, Session> =
            result.fromRight()
                    ?.dto
                    ?.let(AccountMapper::convertDto)
                    ?.also { session -> loginDataVault.store(session) }
                    ?.let { Either.Right(it) }
                    ?: Either.Left(result.fromLeft()!!)

    /**
     * Magic-link logins share the same conversion and storage as password logins.
     */
    private fun saveMagicLinkSession(result: Either<BasicError, LoginResponse>): Either<BasicError, Session> =
            saveLoginSession(result)

    // Reloads the account together with the groups when the update succeeded
    private fun zipAccountWithGroups(result: Either<BasicError, *>): Single<Either<BasicError, Account>> {
        // A Left returns at once with its error and makes no network calls. The Right's content is
        // ignored.
        if (!result.isRight) return Single.just<Either<BasicError, Account>>(Either.Left(result.fromLeft()!!))
        // Mirrors fetchAccount, but it pushes the account into the subject inside the zipper and
        // leaves errors unconverted.
        return Single.zip(accountService.getAccount(), groupsRepository.getGroups()
                , BiFunction { accountResult, groupsResult ->
            val account = AccountMapper.toAccount(accountResult.user, ArrayList(groupsResult) )
            account.updateAccountCache()
            accountSubject.onNext(account)
            Either.Right(account)
        }
        )
    }

    /**
     * A Left from the upload is forwarded. A Right starts the avatar creation with the upload's
     * request.
     */
    private fun toAvatarUploadResult(event: Either<BasicError, UploadOptions>): Observable<Either<BasicError, CreateAvatarResponseDto>> =
            event.fold(
                    { Observable.just(Either.Left(it)) }
            ) { accountService.createAvatarRequest(it.request) }

    /**
     * A pass-through of the service result for the given user id.
     */
    fun getBadges(userId: String): Observable<Either<BasicError, BadgesResponse>> =
            accountService.getBadges(userId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())

    /**
     * Stateless mappers, referenced by function reference from the streams above.
     */
    companion object {
        private fun toCustomFieldsError(exception: Throwable) =
                Either.Left(exception.toBasicError())

        // toFailure is given the Session type so the Left fits the login stream's Either type.
        private fun toLoginError(it: Throwable) =
                it.toFailure<BasicError, Session>()

        private fun toMagicLinkError(it: Throwable) =
                it.toFailure<BasicError, Session>()

        private fun mapRequestCodeResult(email: String, result: Either<BasicError, *>): Either<BasicError, String> =
                (if (result.isRight) Either.Right(email) else Either.Left(BasicError()))

        private fun toUpdateUserError(exception: Throwable) =
                Either.Left(exception.toBasicError())

        private fun toUserUpdateError(exception: Throwable) =
                Either.Left(exception.toBasicError())

        private fun toRequestCodeError(it: Throwable) =
                it.toFailure<BasicError, String>()


        // A success is mapped with the groupless toAccount. A failure wraps the service's error in
        // RegisterError.
        private fun mapRegisterResult(result: Either<BasicError, RegisterResponseDto>): Either<RegisterError, Account> =
                result.fromRight()?.let {
                    Either.Right(AccountMapper.toAccount(it.user))
                } ?: Either.Left(RegisterError(result.fromLeft()))


        // Exceptions are wrapped in RegisterError so they match register's Left type.
        private fun toRegisterError(it: Throwable) =
                Either.Left(RegisterError(it.toBasicError()))

        private fun toCompleteOnboardingError(exception: Throwable) =
                Either.Left(exception.toBasicError())


        private fun toMailingItems(mailingItems: MailingResponseDto) = AccountMapper.toMailingItems(mailingItems)


        // Used as the error handler for the store read started in init.
        private fun logLoadError(e: Throwable) {
            Log.e("AccountRepositoryImpl", "Failed to load account", e)
        }

        // The map acts only on a success. A Left passes through unchanged.
        private fun unwrapCustomFields(result: Either<BasicError, JsonElement>) =
                result.map { AccountMapper.toCustomUserFields(it) }


    }
}
