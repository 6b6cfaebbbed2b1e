/*
 * Adapts StartupServiceRetrofit to StartupService. Only getStartup turns a failure into an
 * Either.Left. notificationCounts and markWallRead pass the Retrofit streams through unchanged, so
 * their errors still reach subscribers as Rx errors.
 */
package startupbackend

import app.startup.StartupDto
import either.Either
import io.reactivex.Observable
import startupservice.StartupService
import uk.co.valroro.disciple.backend.service.startup.StartupServiceRetrofit
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Start-up and the notification counts over HTTP; a failed start-up call is a Left. */
class StartupServiceImpl(private val startupServiceRetrofit: StartupServiceRetrofit) : StartupService {
    /**
     * Each response becomes a Right. An error becomes one Left item, and the stream then completes
     * instead of failing.
     */
    override fun getStartup(): Observable<Either<BasicError, StartupDto>> =
        startupServiceRetrofit.getStartup()
            .map<Either<BasicError, StartupDto>> { Either.Right(it) }
            .onErrorReturn { Either.Left(BasicError(it)) }

    override fun notificationCounts() = startupServiceRetrofit.notificationCounts()

    override fun markWallRead(wallId: String) = startupServiceRetrofit.markWallRead(wallId)
}
