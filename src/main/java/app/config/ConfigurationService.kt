package app.config

import either.Either
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import uk.co.valroro.disciple.core.service.config.dto.AppSettingsDto
import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto
import uk.co.valroro.disciple.core.service.config.dto.FeaturesDto
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.config.dto.RegistrationDto

/**
 * The app's configuration: the settings and registration that ship with the app, and the
 * configuration that the backend serves, once loaded.
 */
interface ConfigurationService {
    fun appSettings(): AppSettingsDto
    fun appRegistration(): RegistrationDto
    fun appFeatures(): FeaturesDto
    /** Loads the backend's configuration; on success [configuration] holds it. */
    fun loadConfiguration(): Observable<Either<BasicError, ConfigurationDto>>
    fun configuration(): BehaviorSubject<ConfigurationDto>
}
