package uk.co.valroro.disciple.core.service.config.dto

/** The configuration file that ships with the app (res/raw/configuration.json). */
class JsonConfigurationDto(
    val settings: AppSettingsDto? = null,
    val registration: RegistrationDto? = null
)

class AppSettingsDto(val enterpriseDistribution: Boolean? = null)

class RegistrationDto(private val sentry: SentryDto? = null) {
    fun sentry(): SentryDto? = sentry
}

class SentryDto(val enabled: Boolean? = null, val tracesSampleRate: Double? = null)
