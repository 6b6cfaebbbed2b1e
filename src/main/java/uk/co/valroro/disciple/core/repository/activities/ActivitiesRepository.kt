package uk.co.valroro.disciple.core.repository.activities

import activitiesservice.ActivitiesService
import either.Either
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.joda.time.DateTime
import retrofit2.HttpException
import settings.SettingsRepository
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.activities.model.NotificationActivity

/**
 * The member's notification centre as the backend keeps it; the answers come on the main thread.
 * The prompt's calls are RxJava 3, as the notification centre's screen takes them.
 */
class ActivitiesRepository @Inject constructor(private val api: ActivitiesService, private val settingsRepository: SettingsRepository) {

    val notificationActivities: Observable<Either<BasicError, List<NotificationActivity>>>
        get() = api.activities().subscribeOn(Schedulers.io())
            .map<Either<BasicError, List<NotificationActivity>>> { response -> Either.Right(response.activities.orEmpty().map { it.toActivity() }) }
            .onErrorReturn { Either.Left(BasicError(it)) }
            .observeOn(AndroidSchedulers.mainThread())
            .toObservable()

    /** Whether the prompt to turn notifications on may show: when the member's push setting is off. */
    fun headerVisibility(): io.reactivex.rxjava3.core.Single<Boolean> =
        io.reactivex.rxjava3.core.Single.fromCallable { !settingsRepository.isPushEnabled() }

    /** Loads the activities again, for the backend to bring them up to date. */
    fun fetchActivities(): io.reactivex.rxjava3.core.Completable =
        io.reactivex.rxjava3.core.Completable.fromAction {
            // as before: the backend's refusal is no failure of the screen; a lost connection is
            api.activities().ignoreElement().onErrorComplete { it is HttpException }.blockingAwait()
        }

    fun markAsRead(activityId: String): Observable<Unit> = api.markAsRead(activityId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toSingleDefault(Unit).toObservable()

    fun markAllAsRead(): Observable<Unit> = api.markAllAsRead().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toSingleDefault(Unit).toObservable()

    private fun ActivitiesService.ActivityDto.toActivity() = NotificationActivity(
        id, text.orEmpty(), seen == true, imageUrl, userId,
        happenedAt?.let(DateTime::parse) ?: DateTime(0), action.orEmpty(), actionV2
    )
}
