/*
 * Serves two configurations: the one bundled with the app and the one fetched from the backend.
 * Gson parses the bundled JSON once, on the first call to any app* getter, and each getter falls
 * back to a default DTO when its section is missing. loadConfiguration fetches through Retrofit
 * and pushes each result into the configuration subject, so later subscribers get the latest
 * value. Errors become Either.Left instead of ending the stream with a failure.
 */
package app.configuration

import android.app.Application
import app.config.ConfigurationService
import com.google.gson.Gson
import either.Either
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import uk.co.valroro.disciple.backend.service.config.ConfigurationServiceRetrofit
import uk.co.valroro.disciple.core.service.config.dto.AppSettingsDto
import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto
import uk.co.valroro.disciple.core.service.config.dto.FeaturesDto
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.config.dto.JsonConfigurationDto
import uk.co.valroro.disciple.core.service.config.dto.RegistrationDto
import java.io.InputStream

/**
 * Reads the configuration that ships with the app (the raw resource that [openLocalConfiguration]
 * opens) once, on first use.
 */
class ConfigurationServiceImpl(
    private val application: Application,
    private val gson: Gson,
    private val openLocalConfiguration: () -> InputStream,
    private val retrofit: ConfigurationServiceRetrofit
) : ConfigurationService {

    /**
     * The use block closes the reader even if parsing throws. A parse failure surfaces from
     * whichever getter runs first, and lazy tries the parse again on the next access.
     */
    private val local: JsonConfigurationDto by lazy {
        openLocalConfiguration().reader().use { gson.fromJson(it, JsonConfigurationDto::class.java) }
    }

    override fun appSettings(): AppSettingsDto = local.settings ?: AppSettingsDto()

    override fun appRegistration(): RegistrationDto = local.registration ?: RegistrationDto()

    override fun appFeatures(): FeaturesDto = local.features ?: FeaturesDto()

    /**
     * The subject has no starting value, so subscribers see nothing until the first successful
     * load.
     */
    private val configuration = BehaviorSubject.create<ConfigurationDto>()

    override fun configuration(): BehaviorSubject<ConfigurationDto> = configuration

    override fun loadConfiguration(): Observable<Either<BasicError, ConfigurationDto>> =
        retrofit.configuration()
            .doOnNext(configuration::onNext)
            .map<Either<BasicError, ConfigurationDto>> { Either.Right(it) }
            .onErrorReturn { Either.Left(BasicError(it)) }
}
