/*
 * Declares the account HTTP API as a Retrofit interface, covering login and logout, registration,
 * the account record, avatars, password reset, onboarding, custom fields, legal documents, badges,
 * marketing preferences, mailing lists and topic subscriptions. Callers get an implementation from
 * create, which hands the interface to an already configured Retrofit instance. Each method then
 * sends one request when subscribed and emits the decoded body or completes. Paths start with "/",
 * so Retrofit resolves them against the host of the base URL and drops any path the base URL has.
 */
package uk.co.valroro.disciple.backend.service.account

import auth.LoginResponse
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import uk.co.valroro.disciple.core.kernel.model.value.BadgesResponse
import uk.co.valroro.disciple.core.repository.account.model.entity.MarketingPreferencesResponse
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
import uk.co.valroro.disciple.core.service.posts.dto.S3UploadParametersDto
import okhttp3.ResponseBody

interface AccountServiceRetrofit {

    /**
     * Magic-session login further down emits the same LoginResponse type, so both login routes can
     * share one handler.
     */
    @POST("/api/v1/sessions")
    fun login(@Body loginParam: LoginParamDto): Observable<LoginResponse>

    @POST("/api/v1/accounts")
    fun register(@Body registerParam: RegisterParamDto): Observable<RegisterResponseDto>

    @GET("/api/v1/account")
    fun getAccount(): Single<AccountResponseDto>

    @PUT("/api/v1/account")
    fun updateUserAccount(@Body accountParam: UpdateAccountRequestDto): Observable<AccountResponseDto>

    @POST("/api/v1/federated_credentials")
    fun retrieveUploadParameters(): Observable<S3UploadParametersDto>

    @POST("/api/v1/account/avatar")
    fun createAvatarRequest(@Body avatarParam: CreateAvatarRequestDto): Observable<CreateAvatarResponseDto>

    /**
     * Wrapping the body in Response lets the caller read the status code; with the RxJava adapter
     * a non-2xx reply is emitted rather than raised as an HttpException.
     */
    @POST("/api/v1/passwords")
    fun requestPasswordReset(@Body passwordResetParam: PasswordResetParamDto): Observable<Response<ResponseBody>>

    /**
     * When registrationId is null, Retrofit leaves the query parameter out of the URL.
     */
    @DELETE("/api/v1/session")
    fun logout(@Query("registration_id") registrationId: String?): Observable<Response<ResponseBody>>

    /**
     * Whatever object is passed is serialized as the body by the Retrofit instance's converter; a
     * plain ResponseBody result means a non-2xx reply arrives as an error.
     */
    @POST("/api/v2/account/complete_onboarding")
    fun completeOnboarding(@Body any: Any): Observable<ResponseBody>

    /**
     * Takes a raw JsonObject, so the key set is not fixed by any DTO type.
     */
    @PATCH("/api/v2/account/custom_user_values")
    fun updateCustomUserValues(@Body customUserValues: JsonObject): Observable<ResponseBody>

    @PATCH("/api/v2/account/legal_document_agreement")
    fun reportLegalDocuments(@Body legalDocumentParam: LegalDocumentUpdateParamDto): Observable<Response<ResponseBody>>

    @GET("/api/v2/users/{id}/badges")
    fun getBadges(@Path("id") id: String): Observable<BadgesResponse>

    @GET("/api/v2/custom_user_fields")
    fun customUserFields(): Observable<CustomUserFieldsDto>

    @POST("/api/v2/magic_links")
    fun magicLinks(@Body emailParam: EmailParamDto): Observable<Response<ResponseBody>>

    @POST("/api/v2/magic_sessions")
    fun magicSessions(@Body magicLinkParam: MagicLinkParamDto): Observable<LoginResponse>

    @GET("/api/v2/account/marketing_preferences")
    fun getDigestEmailStatus(): Single<MarketingPreferencesResponse>

    /**
     * The map holds one Boolean per preference key; the reply has the same type as the GET above.
     */
    @PATCH("/api/v2/account/marketing_preferences")
    fun setDigestEmailStatus(@Body marketingPreferences: Map<String, Boolean>?): Single<MarketingPreferencesResponse>

    @POST("/api/v2/account/email")
    fun changeDisplayEmail(@Body emailParam: EmailParamDto): Observable<ChangeEmailResponseDto>

    @GET("/api/v2/account/referral_invite_link")
    fun referralInviteLink(): Observable<AccountInviteLinkDto>

    @GET("/api/v2/mailing_lists")
    fun getMailingList(): Single<MailingResponseDto>

    @POST("/api/v2/mailing_lists/{list_id}/registration")
    fun registerMailingList(@Path(value = "list_id") listId: String?, @Body any: Any?): Completable

    @DELETE("/api/v1/account")
    fun deleteAccount(): Observable<ResponseBody>

    @DELETE("/api/v1/topics/{topic}/subscription")
    fun unsubscribeFromTopic(@Path("topic") topic: String): Completable

    companion object {
        /**
         * The returned proxy gets its base URL, converters and call adapters from the given
         * Retrofit, which needs an RxJava call adapter registered for these return types.
         */
        fun create(retrofit: Retrofit): AccountServiceRetrofit {
            return retrofit.create(AccountServiceRetrofit::class.java)
        }
    }
}
