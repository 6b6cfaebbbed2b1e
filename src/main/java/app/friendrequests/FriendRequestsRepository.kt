package app.friendrequests

import app.friendstatus.FriendActionResult
import either.Either
import friendrequests.EventTracker
import io.reactivex.Observable
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import javax.inject.Inject

/** The friends screens' requests: asking a member to be friends, and ending a friendship. */
class FriendRequestsRepository @Inject constructor(private val eventTracker: EventTracker) {
    /** The member, now asked (a request sent); or why not. */
    fun sendFriendRequest(userId: Long): Observable<Either<FriendActionResult, Friend>> =
        eventTracker.sendFriendRequest(userId).map { answer ->
            answer.fold({ Either.Left(FriendActionResult(userId, it.errorMessage)) }, { Either.Right(Friend(it.toString(), relationship = Relationship.FRIEND)) })
        }

    /** The former friend's id; or why not. */
    fun removeFriend(userId: Long): Observable<Either<FriendActionResult, Long>> =
        eventTracker.unfriendUser(userId.toString()).map { answer ->
            answer.fold({ Either.Left(FriendActionResult(userId, it.errorMessage)) }, { Either.Right(it.toLong()) })
        }
}
