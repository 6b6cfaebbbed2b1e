package app.config

import uk.co.valroro.disciple.core.service.config.dto.AppSettingsDto
import uk.co.valroro.disciple.core.service.config.dto.RegistrationDto

/**
 * The app's configuration: the settings and registration that ship with the app.
 */
interface ConfigurationService {
    fun appSettings(): AppSettingsDto
    fun appRegistration(): RegistrationDto
}
