package startup

import app.startup.StartupDto
import either.Either
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import uk.co.valroro.disciple.core.repository.account.model.entity.UserNotifications
import startupservice.StartupService
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** The start-up state of the member and the community, with the member's unread counts. */
interface StartupRepository {
    fun getStartup(): Observable<Either<BasicError, StartupDto>>

    /** The member's unread posts by wall and by group, and unread messages, loaded now. */
    fun notificationCounts(): Single<UserNotifications>

    /** Tells the backend that the member has seen the wall's posts. */
    fun markWallRead(wallId: String): Completable
}

class StartupRepositoryImpl(private val startupService: StartupService) : StartupRepository {
    override fun getStartup() = startupService.getStartup()

    override fun notificationCounts() = startupService.notificationCounts()

    override fun markWallRead(wallId: String) = startupService.markWallRead(wallId)
}
