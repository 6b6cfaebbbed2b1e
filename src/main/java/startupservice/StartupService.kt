package startupservice

import app.startup.StartupDto
import either.Either
import io.reactivex.Observable
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

interface StartupService {
    fun getStartup(): Observable<Either<BasicError, StartupDto>>
}
