package uk.co.valroro.disciple.core.repository.activities

import com.google.gson.annotations.SerializedName
import either.Either
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.joda.time.DateTime
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import settings.SettingsRepository
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.activities.model.NotificationActivity

/**
 * The member's notification centre as the backend keeps it; the answers come on the main thread.
 * The prompt's calls are RxJava 3, as the notification centre's screen takes them.
 */
class ActivitiesRepository @Inject constructor(retrofit: Retrofit, private val settingsRepository: SettingsRepository) {
    private val api = retrofit.create(Api::class.java)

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

    private interface Api {
        @GET("/api/v1/activities")
        fun activities(): Single<ActivitiesDto>

        @POST("/api/v1/activities/{id}/read")
        fun markAsRead(@Path("id") id: String): Completable

        @POST("/api/v1/activities/read")
        fun markAllAsRead(): Completable
    }

    private class ActivitiesDto(val activities: List<ActivityDto>?)

    private class ActivityDto(
        val id: String,
        val text: String?,
        val seen: Boolean?,
        @SerializedName("image_url") val imageUrl: String?,
        @SerializedName("user_id") val userId: String?,
        @SerializedName("happened_at") val happenedAt: String?,
        val action: String?,
        @SerializedName("action_v2") val actionV2: String?
    ) {
        fun toActivity() = NotificationActivity(
            id, text.orEmpty(), seen == true, imageUrl, userId,
            happenedAt?.let(DateTime::parse) ?: DateTime(0), action.orEmpty(), actionV2
        )
    }
}
