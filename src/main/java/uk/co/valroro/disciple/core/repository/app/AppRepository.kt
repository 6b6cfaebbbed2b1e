package uk.co.valroro.disciple.core.repository.app

import uk.co.valroro.disciple.core.service.config.dto.AppSections
import app.config.ConfigurationService
import io.reactivex.Observable
import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto
import javax.inject.Inject
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import javax.inject.Singleton

/** What the app is set up to offer: its registration, features and configuration. */
@Singleton
class AppRepository @Inject constructor(private val configurationService: ConfigurationService) {
    fun appRegistration() = configurationService.appRegistration()

    fun appFeatures() = configurationService.appFeatures()

    fun isMessagingEnabled() = appFeatures().messagingEnabled()

    fun isGifUploadEnabled() = appFeatures().gifUploadEnabled()

    fun loadConfiguration() = configurationService.loadConfiguration()

    /** Whether the backend's configuration has been loaded. */
    fun hasRemoteConfiguration() = configurationService.configuration().value != null

    /** The loaded configuration, whose pubnub part holds the messaging keys and channels. */
    fun appPubNub(): ConfigurationDto = configurationService.configuration().value ?: ConfigurationDto()

    fun liveStreamHoldingMessage(): String? = appPubNub().liveStreamHoldingMessage

    fun analyticsUrl(): String = appPubNub().analyticsUrl.orEmpty()

    fun applicationId(): String? = appPubNub().applicationId

    /** The app's menu, as the loaded configuration lists it. */
    fun appSections() = AppSections(appPubNub().sections.orEmpty())

    fun storeUrl(): String? = appPubNub().storeUrl

    /** The groups dashboard's background picture, if the community has one. */
    fun groupsDashboardImage(): ImageFromApi? = appPubNub().groupsDashboardImage

    /** The icons of the sites that profile fields link to, by the site's address. */
    fun urlIcons(): Map<String, String> = appPubNub().urlIcons.orEmpty()

    /** The backend's configuration, now and each time it loads again. */
    fun watchConfigurationUpdate(): Observable<ConfigurationDto> = configurationService.configuration()
}
