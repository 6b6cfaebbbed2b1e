package startupbackend

import app.startup.StartupDto
import either.Either
import io.reactivex.Observable
import startupservice.StartupService
import uk.co.valroro.disciple.backend.service.startup.StartupServiceRetrofit
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Start-up over HTTP; a failed call is a Left. */
class StartupServiceImpl(private val startupServiceRetrofit: StartupServiceRetrofit) : StartupService {
    override fun getStartup(): Observable<Either<BasicError, StartupDto>> =
        startupServiceRetrofit.getStartup()
            .map<Either<BasicError, StartupDto>> { Either.Right(it) }
            .onErrorReturn { Either.Left(BasicError(it)) }
}
