package app.injection

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import session.LoginDataVault
import session.SessionObserver
import app.AppConnectivityError
import java.io.IOException
import java.net.HttpURLConnection
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import serialization.registerArchiveTypes
import retrofit2.converter.gson.GsonConverterFactory
import uk.co.valroro.lippert.R
import javax.inject.Named
import javax.inject.Singleton

/**
 * The HTTP client and the Retrofit that every backend service is made from. The server's address is
 * the string server_url, unless the system property lippert.server.url gives another.
 */
@Module
@InstallIn(SingletonComponent::class)
class NetworkModule {

    @Provides
    @Singleton
    fun provideGsonBuilder(): GsonBuilder = GsonBuilder().registerArchiveTypes()

    @Provides
    @Singleton
    fun provideOkHttpClient(
        loginDataVault: LoginDataVault,
        appConnectivityError: AppConnectivityError,
        sessionObserver: SessionObserver
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            // the signed-in member's credentials go with every call
            val session = loginDataVault.load()
            val request = session?.let {
                chain.request().newBuilder()
                    .header("X-Secret-Id", it.secretId)
                    .header("X-Secret", it.secret)
                    .build()
            } ?: chain.request()
            // a call that finds no connection is shown to the member; a session that the backend
            // no longer accepts ends it
            val response = try {
                chain.proceed(request)
            } catch (e: IOException) {
                appConnectivityError.report(e)
                throw e
            }
            if (session != null && response.code == HttpURLConnection.HTTP_UNAUTHORIZED) sessionObserver.sessionRefused()
            response
        }
        .build()

    /** The server's address, with no closing slash: the web views append their paths to it. */
    @Provides
    fun provideServerUrl(application: Application): String = serverUrl(application)

    /** The same address, under the name that the settings screen asks for it by. */
    @Provides
    @Named("serverUrl")
    fun provideNamedServerUrl(application: Application): String = serverUrl(application)

    @Provides
    @Singleton
    fun provideRetrofit(serverUrl: String, client: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl("$serverUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()

    companion object {
        const val SERVER_URL_PROPERTY = "lippert.server.url"

        fun serverUrl(context: Context): String = System.getProperty(SERVER_URL_PROPERTY) ?: context.getString(R.string.server_url)
    }
}
