/*
 * The start-up, unread-count and mark-read calls that StartupServiceImpl serves and
 * StartupRepositoryImpl forwards to.
 */
package startupservice

import app.startup.StartupDto
import either.Either
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import uk.co.valroro.disciple.core.repository.account.model.entity.UserNotifications
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

interface StartupService {
    /**
     * A failure is delivered as a Left item rather than as a stream error.
     */
    fun getStartup(): Observable<Either<BasicError, StartupDto>>

    fun notificationCounts(): Single<UserNotifications>

    fun markWallRead(wallId: String): Completable
}
