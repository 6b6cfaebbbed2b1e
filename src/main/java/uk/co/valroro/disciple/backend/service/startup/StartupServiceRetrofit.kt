package uk.co.valroro.disciple.backend.service.startup

import app.startup.StartupDto
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path
import uk.co.valroro.disciple.core.repository.account.model.entity.UserNotifications

/** The backend's start-up endpoint. */
interface StartupServiceRetrofit {
    @GET("/api/v1/startup")
    fun getStartup(): Observable<StartupDto>

    /** The member's unread posts by wall and by group, and unread messages. */
    @GET("/api/v1/notifications/counts")
    fun notificationCounts(): Single<UserNotifications>

    /** The member has seen the wall's posts. */
    @DELETE("/api/v1/notifications/counts/walls/{wallId}")
    fun markWallRead(@Path("wallId") wallId: String): Completable

    companion object {
        fun create(retrofit: Retrofit): StartupServiceRetrofit = retrofit.create(StartupServiceRetrofit::class.java)
    }
}
