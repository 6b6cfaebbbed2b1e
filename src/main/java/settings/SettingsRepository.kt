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
import uk.co.valroro.disciple.core.service.settings.SettingsService

/** The member's settings that the backend keeps. */
@Singleton
class SettingsRepository @Inject constructor(private val api: SettingsService) {

    /** Whether this member gets push notifications: the device's setting, told to the backend. */
    fun setPushEnabled(enabled: Boolean): Completable =
        api.updateSettings(mapOf("push_enabled" to enabled)).subscribeOn(Schedulers.io())

    /** Whether the backend has push notifications on for the member, asked and answered at once. */
    fun isPushEnabled(): Boolean = api.settings().execute().body()?.pushEnabled == true

    /** The kinds of push notification that the member has turned off. */
    fun retrieveNotificationBlocks(): Observable<Either<BasicError, NotificationBlocksResponseDto>> = api.notificationBlocks().either()

    fun updateNotificationBlocks(request: NotificationBlocksRequestDto): Observable<Either<BasicError, NotificationBlocksResponseDto>> =
        api.updateNotificationBlocks(request).either()

    private fun <T : Any> Single<T>.either(): Observable<Either<BasicError, T>> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toObservable()
            .map<Either<BasicError, T>> { Either.Right(it) }.onErrorReturn { Either.Left(BasicError(it)) }
}
