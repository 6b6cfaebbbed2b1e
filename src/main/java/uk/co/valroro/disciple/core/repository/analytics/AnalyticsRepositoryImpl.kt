package uk.co.valroro.disciple.core.repository.analytics

import analytics.Analytics
import analyticsservice.AnalyticsService
import android.os.Build
import app.account.AccountRepository
import app.injection.VersionModule
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import timber.log.Timber
import uk.co.valroro.analytics.AnalyticsEvent
import uk.co.valroro.analytics.AnalyticsPacket
import uk.co.valroro.disciple.core.repository.app.AppRepository

/**
 * Sends each event to the analytics address that the community's configuration names, with the
 * app, device and member that it comes from. Without an app id nothing is sent.
 */
class AnalyticsRepositoryImpl(
    private val analyticsService: AnalyticsService,
    private val appRepository: AppRepository,
    private val accountRepository: AccountRepository
) : AnalyticsRepository {
    init {
        // the screens that report events without an injected repository report them here
        Analytics.attach(this)
    }

    override fun trackDeepLink(link: String?, type: String) =
        track("deep_link_opened", mapOf("link" to link.orEmpty(), "type" to type))

    override fun track(name: String, properties: Map<String, String>) {
        val appId = appRepository.applicationId().orEmpty()
        if (appId.isEmpty()) return
        val event = AnalyticsEvent(UUID.randomUUID().toString(), name, System.currentTimeMillis(), properties)
        val packet = AnalyticsPacket(
            appId, VersionModule().versionCode().toString(), "android",
            accountRepository.getCurrentAccount()?.id.orEmpty(), Build.VERSION.RELEASE, listOf(event)
        )
        analyticsService.upload(appRepository.analyticsUrl(), packet).subscribeOn(Schedulers.io())
            .subscribeBy(onError = { Timber.w(it) })
    }
}
