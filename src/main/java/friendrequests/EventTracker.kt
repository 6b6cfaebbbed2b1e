package friendrequests

import either.Either
import either.answerOnMain
import friendrequestsservice.FriendRequestsService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Answers the friend requests that the signed-in member received. */
interface EventTracker {
    /** How many requests wait for an answer. */
    fun observePendingRequestCount(): Observable<Int>

    /** Accepts the member's request; the answer is the member's id. */
    fun acceptRequest(userId: Long): Observable<Either<BasicError, Long>>

    /** Ignores the member's request; the answer is the member's id. */
    fun ignoreRequest(userId: Long): Observable<Either<BasicError, Long>>

    /** Takes back the request that the signed-in member sent the member; the answer is the member's id. */
    fun cancelFriendRequest(userId: Long): Observable<Either<BasicError, Long>>
}

class EventTrackerImpl(private val friendRequestsService: FriendRequestsService) : EventTracker {
    override fun observePendingRequestCount(): Observable<Int> =
        friendRequestsService.friendRequests().map { it.friendRequests.orEmpty().size }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toObservable()

    override fun acceptRequest(userId: Long) = answer(friendRequestsService.accept(userId), userId)

    override fun ignoreRequest(userId: Long) = answer(friendRequestsService.ignore(userId), userId)

    override fun cancelFriendRequest(userId: Long) = answer(friendRequestsService.cancel(userId), userId)

    private fun answer(call: Completable, userId: Long): Observable<Either<BasicError, Long>> = call.toSingleDefault(userId).answerOnMain()
}
