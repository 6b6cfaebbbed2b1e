package uk.co.valroro.disciple.backend.service.startup

import app.startup.StartupDto
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.http.GET

/** The backend's start-up endpoint. */
interface StartupServiceRetrofit {
    @GET("/api/v1/startup")
    fun getStartup(): Observable<StartupDto>

    companion object {
        fun create(retrofit: Retrofit): StartupServiceRetrofit = retrofit.create(StartupServiceRetrofit::class.java)
    }
}
