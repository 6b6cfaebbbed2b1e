package app.config

import io.reactivex.subjects.BehaviorSubject
import uk.co.valroro.disciple.core.service.config.dto.AppSettingsDto
import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto
import uk.co.valroro.disciple.core.service.config.dto.RegistrationDto

/**
 * The app's configuration: the settings and registration that ship with the app, and the
 * configuration that the backend serves, once loaded.
 */
interface ConfigurationService {
    fun appSettings(): AppSettingsDto
    fun appRegistration(): RegistrationDto
    fun configuration(): BehaviorSubject<ConfigurationDto>
}
