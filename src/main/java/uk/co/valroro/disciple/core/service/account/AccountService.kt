/*
 * Declares the account operations the app asks of its backend. These cover sign-in by password or
 * magic link, registration and logout, profile and custom-field updates, digest and mailing-list
 * preferences, badges, legal-document acceptance, avatar creation, onboarding completion and
 * account deletion. Every call returns an RxJava type. Calls typed with Either carry a BasicError
 * next to the success type. The Single and Completable calls have no such slot, so any failure
 * they report arrives through the stream's error signal.
 */
package uk.co.valroro.disciple.core.service.account

import either.Either

import auth.LoginResponse

import com.google.gson.JsonObject

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import uk.co.valroro.disciple.core.kernel.model.value.BadgesResponse
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.entity.MarketingPreferences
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

import okhttp3.ResponseBody

import retrofit2.http.Body

/**
 * Most calls wrap their result with BasicError as the first type argument of Either.
 * getDigestEmailStatus, setDigestEmailStatus, getMailingList and getAccount return Single directly,
 * without that pairing.
 */
interface AccountService {

    /**
     * The e-mail goes in a DTO, and the success value is a plain String from the backend.
     */
    fun magicLinkRequestCode(@Body params: EmailParamDto): Observable<Either<BasicError, String>>

    fun magicLinkLogin(params: MagicLinkParamDto): Observable<Either<BasicError, LoginResponse>>

    fun login(params: LoginParamDto): Observable<Either<BasicError, LoginResponse>>

    /**
     * The session token is passed in by the caller rather than read by this interface.
     */
    fun logout(token: String): Observable<Either<BasicError, String>>

    fun register(params: RegisterParamDto): Observable<Either<BasicError, RegisterResponseDto>>

    /**
     * Takes a raw JsonObject, so field names and value types are not checked at compile time.
     */
    fun updateCustomUserValues(values: JsonObject): Observable<Either<BasicError, ResponseBody>>

    fun requestPasswordReset(params: PasswordResetParamDto): Observable<Either<BasicError, String>>

    fun getDigestEmailStatus(): Single<MarketingPreferences>

    /**
     * Each map entry pairs a preference key with its new on/off value, and the Single emits the
     * resulting MarketingPreferences.
     */
    fun setDigestEmailStatus(values: Map<String, Boolean>): Single<MarketingPreferences>

    fun getMailingList(): Single<MailingResponseDto>

    fun updateUserAccount(account: UpdateAccountRequestDto): Observable<Either<BasicError, AccountResponseDto>>

    fun getAccount(): Single<AccountResponseDto>

    /** Sets the member's e-mail address; the backend sends a confirmation e-mail to it. */
    fun changeDisplayEmail(email: String): Single<ChangeEmailResponseDto>

    fun getCustomUserFields(): Observable<Either<BasicError, CustomUserFieldsDto>>

    fun referralInviteLink(): Observable<Either<BasicError, AccountInviteLinkDto>>

    /**
     * Takes an explicit user id, so it can fetch badges for any user, not only the signed-in
     * account.
     */
    fun getBadges(userId: String): Observable<Either<BasicError, BadgesResponse>>

    /**
     * The success type is the same DTO that was sent.
     */
    fun reportLegalDocuments(params: LegalDocumentUpdateParamDto): Observable<Either<BasicError, LegalDocumentUpdateParamDto>>

    fun createAvatarRequest(imageObject: CreateAvatarRequestDto): Observable<Either<BasicError, CreateAvatarResponseDto>>

    /**
     * Success yields the unparsed ResponseBody, leaving the caller to read or close it.
     */
    fun deleteAccount(): Observable<Either<BasicError, ResponseBody>>

    fun completeOnboarding(): Observable<Either<BasicError, ResponseBody>>

    /**
     * Completable signals only completion or an error and carries no response data.
     */
    fun registerMailingList(listId: String): Completable

    fun unsubscribeFromTopic(topic: String): Completable
}
