/*
 * Works out whether the user has finished onboarding by fetching the startup and configuration
 * endpoints through Retrofit and combining the two replies. A missing user, flag or walkthrough
 * section counts as false. The walkthrough is treated as done when either the constructor flag or
 * the remote configuration turns the check off. Only when both turn it on does the startup reply's
 * walkthrough_completed flag count.
 */
package uk.co.valroro.feature.onboarding.data

import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import onboarding.OnBoardingState
import retrofit2.Retrofit
import retrofit2.http.GET

/**
 *  A check to onboarding user states can be enabled/disabled in configuration:
 *   - Walkthrough:
 *       enabled = false
 */
class NetworkGetOnBoardingState(
    retrofit: Retrofit,
    private val checkUserOnboarding: Boolean
) : () -> Single<OnBoardingState> {

    /**
     * Retrofit builds the Api implementation once, when the object is constructed.
     */
    private val api: Api = retrofit.create(Api::class.java)

    /**
     * Both requests run in parallel on the io scheduler, and the state arrives on the main thread.
     * If either fails, the returned Single fails and no state is produced.
     */
    override fun invoke(): Single<OnBoardingState> {
        val startupSingle = api.getStartup()
            .subscribeOn(Schedulers.io())
        val configurationSingle = api.getConfiguration()
            .subscribeOn(Schedulers.io())
        return Singles.zip(startupSingle, configurationSingle) { startup, configuration ->
            val userOnBoarded = startup.user?.onboardingCompleted ?: false
            val walkthroughEnabled = configuration.walkthrough?.enabled ?: false

            // For example, enabled=true and checkUserOnboarding=true with walkthrough_completed
            // missing gives false, but if either setting is false the result is true whatever the
            // server says.
            val walkthroughOnBoarded = if (!walkthroughEnabled || !checkUserOnboarding) {
                true
            } else {
                startup.walkthroughCompleted ?: false
            }
            OnBoardingState(
                startupOnBoarded = userOnBoarded,
                walkthroughOnBoarded = walkthroughOnBoarded
            )
        }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Both paths start with a slash, so Retrofit resolves them against the host of the base URL
     * and drops any path the base URL has.
     */
    interface Api {
        @GET("/api/v1/startup")
        fun getStartup(): Single<StartupResponse>

        @GET("/api/v1/configuration")
        fun getConfiguration(): Single<Configuration>
    }

    /**
     * Every field is nullable, so absent JSON keys come through as null, which the zip reads as
     * false.
     */
    class StartupResponse(

        @SerializedName("user")
        val user: User? = null,

        @SerializedName("walkthrough_completed")
        val walkthroughCompleted: Boolean? = null

    ) {

        class User(

            @SerializedName("onboarding_completed")
            val onboardingCompleted: Boolean? = null

        )
    }

    class Configuration(

        @SerializedName("walkthrough")
        val walkthrough: Walkthrough? = null

    ) {

        class Walkthrough(

            @SerializedName("enabled")
            val enabled: Boolean? = null
        )
    }
}
