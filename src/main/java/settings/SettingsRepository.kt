package settings

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton
import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Body
import retrofit2.http.PATCH

/** The member's settings that the backend keeps. */
@Singleton
class SettingsRepository @Inject constructor(retrofit: Retrofit) {
    private val api = retrofit.create(Api::class.java)

    /** Whether this member gets push notifications: the device's setting, told to the backend. */
    fun setPushEnabled(enabled: Boolean): Completable =
        api.updateSettings(mapOf("push_enabled" to enabled)).subscribeOn(Schedulers.io())

    /** Whether the backend has push notifications on for the member, asked and answered at once. */
    fun isPushEnabled(): Boolean = api.settings().execute().body()?.pushEnabled == true

    interface Api {
        @GET("/api/v1/settings")
        fun settings(): Call<SettingsDto>

        @PATCH("/api/v1/settings")
        fun updateSettings(@Body settings: Map<String, @JvmSuppressWildcards Any>): Completable
    }

    class SettingsDto(@SerializedName("push_enabled") val pushEnabled: Boolean?)
}
