package startup

import app.startup.StartupDto
import either.Either
import io.reactivex.Observable
import startupservice.StartupService
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** The start-up state of the member and the community. */
interface StartupRepository {
    fun getStartup(): Observable<Either<BasicError, StartupDto>>
}

class StartupRepositoryImpl(private val startupService: StartupService) : StartupRepository {
    override fun getStartup() = startupService.getStartup()
}
