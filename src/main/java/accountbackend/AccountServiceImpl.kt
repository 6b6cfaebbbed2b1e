/*
 * Passes each account call to the Retrofit interface and adapts its result. Calls that return
 * Observable of Either go through either(), so a failure arrives as one Left item and not as a
 * stream error. Calls whose Retrofit method returns a raw Response go through checked() first and
 * then map to a value the caller already sent (email, token or params), so the response body is
 * never read. Single and Completable calls pass their errors through unchanged.
 */
package accountbackend

import com.google.gson.JsonObject
import either.Either
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import uk.co.valroro.disciple.backend.service.account.AccountServiceRetrofit
import uk.co.valroro.disciple.core.kernel.model.value.BadgesResponse
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.entity.MarketingPreferences
import uk.co.valroro.disciple.core.service.account.AccountService
import uk.co.valroro.disciple.core.service.account.dto.AccountInviteLinkDto
import uk.co.valroro.disciple.core.service.account.dto.AccountResponseDto
import uk.co.valroro.disciple.core.service.account.dto.ChangeEmailResponseDto
import uk.co.valroro.disciple.core.service.account.dto.CreateAvatarRequestDto
import uk.co.valroro.disciple.core.service.account.dto.CreateAvatarResponseDto
import uk.co.valroro.disciple.core.service.account.dto.CustomUserFieldsDto
import uk.co.valroro.disciple.core.service.account.dto.EmailParamDto
import uk.co.valroro.disciple.core.service.account.dto.LegalDocumentUpdateParamDto
import uk.co.valroro.disciple.core.service.account.dto.LoginParamDto
import uk.co.valroro.disciple.core.service.account.dto.MagicLinkParamDto
import uk.co.valroro.disciple.core.service.account.dto.MailingResponseDto
import uk.co.valroro.disciple.core.service.account.dto.PasswordResetParamDto
import uk.co.valroro.disciple.core.service.account.dto.RegisterParamDto
import uk.co.valroro.disciple.core.service.account.dto.RegisterResponseDto
import uk.co.valroro.disciple.core.service.account.dto.UpdateAccountRequestDto
import auth.LoginResponse

/**
 * The account endpoints over HTTP. A refused or failed call is a Left with the status and the
 * server's message.
 */
class AccountServiceImpl(private val accountServiceRetrofit: AccountServiceRetrofit) : AccountService {

    /**
     * checked() must come before either(): a Response-typed call emits non-2xx answers as ordinary
     * items, so without checked() a refused request would arrive as a Right.
     */
    override fun magicLinkRequestCode(params: EmailParamDto) =
        accountServiceRetrofit.magicLinks(params).checked().map { params.email }.either()

    override fun magicLinkLogin(params: MagicLinkParamDto) = accountServiceRetrofit.magicSessions(params).either()

    override fun login(params: LoginParamDto): Observable<Either<BasicError, LoginResponse>> =
        accountServiceRetrofit.login(params).either()

    /**
     * On success the token passed in comes back, e.g. logout("abc") emits Right("abc").
     */
    override fun logout(token: String) = accountServiceRetrofit.logout(token).checked().map { token }.either()

    override fun register(params: RegisterParamDto): Observable<Either<BasicError, RegisterResponseDto>> =
        accountServiceRetrofit.register(params).either()

    /**
     * No checked() here: the Retrofit method yields a body, and either() catches its failures.
     */
    override fun updateCustomUserValues(values: JsonObject) = accountServiceRetrofit.updateCustomUserValues(values).either()

    /**
     * Same pattern as magicLinkRequestCode: a success yields the email that was sent.
     */
    override fun requestPasswordReset(params: PasswordResetParamDto) =
        accountServiceRetrofit.requestPasswordReset(params).checked().map { params.email }.either()

    /**
     * A reply without preferences gives a default MarketingPreferences(), never null; HTTP
     * failures stay as errors on the Single.
     */
    override fun getDigestEmailStatus(): Single<MarketingPreferences> =
        accountServiceRetrofit.getDigestEmailStatus().map { it.preferences ?: MarketingPreferences() }

    /**
     * Same null fallback as getDigestEmailStatus, applied to the server's reply after the update.
     */
    override fun setDigestEmailStatus(values: Map<String, Boolean>): Single<MarketingPreferences> =
        accountServiceRetrofit.setDigestEmailStatus(values).map { it.preferences ?: MarketingPreferences() }

    override fun getMailingList(): Single<MailingResponseDto> = accountServiceRetrofit.getMailingList()

    override fun updateUserAccount(account: UpdateAccountRequestDto): Observable<Either<BasicError, AccountResponseDto>> =
        accountServiceRetrofit.updateUserAccount(account).either()

    /**
     * Unlike most calls here, this one has no Either, so the caller handles the Single's error
     * itself.
     */
    override fun getAccount(): Single<AccountResponseDto> = accountServiceRetrofit.getAccount()

    /**
     * firstOrError takes the first emission; if the stream completes empty, the Single fails with
     * NoSuchElementException.
     */
    override fun changeDisplayEmail(email: String): Single<ChangeEmailResponseDto> =
        accountServiceRetrofit.changeDisplayEmail(EmailParamDto(email)).firstOrError()

    override fun getCustomUserFields(): Observable<Either<BasicError, CustomUserFieldsDto>> =
        accountServiceRetrofit.customUserFields().either()

    override fun referralInviteLink(): Observable<Either<BasicError, AccountInviteLinkDto>> =
        accountServiceRetrofit.referralInviteLink().either()

    override fun getBadges(userId: String): Observable<Either<BasicError, BadgesResponse>> =
        accountServiceRetrofit.getBadges(userId).either()

    /**
     * On success, yields the same params object that was sent.
     */
    override fun reportLegalDocuments(params: LegalDocumentUpdateParamDto) =
        accountServiceRetrofit.reportLegalDocuments(params).checked().map { params }.either()

    override fun createAvatarRequest(imageObject: CreateAvatarRequestDto): Observable<Either<BasicError, CreateAvatarResponseDto>> =
        accountServiceRetrofit.createAvatarRequest(imageObject).either()

    /**
     * DeleteAccountAction takes only the first item of this stream.
     */
    override fun deleteAccount(): Observable<Either<BasicError, ResponseBody>> = accountServiceRetrofit.deleteAccount().either()

    /**
     * The endpoint is sent an empty JSON object as its body.
     */
    override fun completeOnboarding(): Observable<Either<BasicError, ResponseBody>> =
        accountServiceRetrofit.completeOnboarding(JsonObject()).either()

    /**
     * The body is an empty JSON object. Being a Completable, a failure here is not wrapped in
     * Either.
     */
    override fun registerMailingList(listId: String): Completable =
        accountServiceRetrofit.registerMailingList(listId, JsonObject())

    override fun unsubscribeFromTopic(topic: String): Completable = accountServiceRetrofit.unsubscribeFromTopic(topic)

    /**
     * Helpers for this class only. checked() turns a non-successful Response into an
     * HttpException, so the failure carries its status.
     */
    private companion object {
        /** An answer without success is an error, as Retrofit makes it for a typed body. */
        fun <T> Observable<Response<T>>.checked(): Observable<Response<T>> =
            map { if (it.isSuccessful) it else throw HttpException(it) }

        // The explicit type on map widens Right to Either, so onErrorReturn can emit a Left. That
        // Left is the stream's last item before it completes. T is bounded by Any because
        // Observable items cannot be null.
        fun <T : Any> Observable<T>.either(): Observable<Either<BasicError, T>> =
            map<Either<BasicError, T>> { Either.Right(it) }.onErrorReturn { Either.Left(BasicError(it)) }
    }
}
