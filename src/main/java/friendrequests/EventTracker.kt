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

    /** Asks the member to be friends; the answer is the member's id. */
    fun sendFriendRequest(userId: Long): Observable<Either<BasicError, Long>>

    /** The signed-in member and the member are friends no more. */
    fun unfriendUser(userId: String): Observable<Either<BasicError, String>>

    /** The member's posts show in the signed-in member's notifications, or no more. */
    fun followUser(userId: String): Observable<Either<BasicError, String>>

    fun unfollowUser(userId: String): Observable<Either<BasicError, String>>

    /** The member can no longer reach the signed-in member. */
    fun blockUser(userId: String): Observable<Either<BasicError, String>>

    fun reportUser(request: FriendRequest): Completable
}

class EventTrackerImpl(private val friendRequestsService: FriendRequestsService) : EventTracker {
    override fun observePendingRequestCount(): Observable<Int> =
        friendRequestsService.friendRequests().map { it.friendRequests.orEmpty().size }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toObservable()

    override fun acceptRequest(userId: Long) = answer(friendRequestsService.accept(userId), userId)

    override fun ignoreRequest(userId: Long) = answer(friendRequestsService.ignore(userId), userId)

    override fun cancelFriendRequest(userId: Long) = answer(friendRequestsService.cancel(userId), userId)

    override fun sendFriendRequest(userId: Long) = answer(friendRequestsService.send(userId), userId)

    override fun unfriendUser(userId: String) = answer(friendRequestsService.unfriend(userId), userId)

    override fun followUser(userId: String) = answer(friendRequestsService.follow(userId), userId)

    override fun unfollowUser(userId: String) = answer(friendRequestsService.unfollow(userId), userId)

    override fun blockUser(userId: String) = answer(friendRequestsService.block(userId), userId)

    override fun reportUser(request: FriendRequest): Completable = friendRequestsService.report(request.userId, request)

    private fun <T : Any> answer(call: Completable, userId: T): Observable<Either<BasicError, T>> = call.toSingleDefault(userId).answerOnMain()
}
