package settings

import either.Either
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksRequestDto
import uk.co.valroro.disciple.core.service.settings.dto.NotificationBlocksResponseDto
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException
import uk.co.valroro.disciple.core.service.account.AccountService
import uk.co.valroro.disciple.core.service.settings.SettingsService

/** The member's settings that the backend keeps. */
@Singleton
class SettingsRepository @Inject constructor(private val api: SettingsService, private val accountService: AccountService) {

    /** Whether this member gets push notifications: the device's setting, told to the backend. */
    fun setPushEnabled(enabled: Boolean): Completable =
        api.updateSettings(mapOf("push_enabled" to enabled)).subscribeOn(Schedulers.io())

    /** Whether the backend has push notifications on for the member, asked and answered at once. */
    fun isPushEnabled(): Boolean = api.settings().execute().body()?.pushEnabled == true

    /** The kinds of push notification that the member has turned off. */
    fun retrieveNotificationBlocks(): Observable<Either<BasicError, NotificationBlocksResponseDto>> = api.notificationBlocks().either()

    fun updateNotificationBlocks(request: NotificationBlocksRequestDto): Observable<Either<BasicError, NotificationBlocksResponseDto>> =
        api.updateNotificationBlocks(request).either()

    /** The member's e-mail address, changed; an address that the backend refuses comes as the result's error. */
    fun changeEmail(email: String): Observable<Either<BasicError, ChangeResult>> = change(accountService.changeDisplayEmail(email).ignoreElement())

    /** The member's name, changed; a name that the backend refuses comes as the result's error. */
    fun changeName(name: String): Observable<Either<BasicError, ChangeResult>> = change(api.changeName(SettingsService.NameParamDto(name)))

    private fun change(call: Completable): Observable<Either<BasicError, ChangeResult>> =
        call.toSingleDefault(ChangeResult()).onErrorResumeNext { error ->
            if (error is HttpException && error.code() == 422) Single.just(ChangeResult(BasicError(error).errorMessage to "")) else Single.error(error)
        }.either()

    /** A change that the backend made, or its refusal: the message and the title to show it under. */
    class ChangeResult(val error: Pair<String, String>? = null)

    private fun <T : Any> Single<T>.either(): Observable<Either<BasicError, T>> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toObservable()
            .map<Either<BasicError, T>> { Either.Right(it) }.onErrorReturn { Either.Left(BasicError(it)) }
}
