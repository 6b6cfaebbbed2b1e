/*
 * Holds the friend and following lists for one profile and runs friend actions for it, publishing
 * every outcome through LiveData fields. setupFriendInfo must run first, because reload,
 * loadFriends and loadFollowings read the id through requireFriendId, which throws until an id is
 * stored. observeFriendsAndFollowings copies the repository's friend and following streams into
 * friends and followings, while the load and subscribe methods only register disposables the
 * repository hands back. All subscriptions share one CompositeDisposable: clearSubscriptions
 * empties it for reuse, and onCleared disposes it for good.
 */
package app.friend

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import app.friendrequests.FriendRequestsRepository
import app.friends.FriendsAndFollowingsRepository
import app.friendstatus.FriendActionResult
import resource.Resource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import uk.co.valroro.disciple.core.kernel.model.entity.Friend

class FriendProfileViewModel(
    private val friendsAndFollowingsRepository: FriendsAndFollowingsRepository,
    private val friendRequestsRepository: FriendRequestsRepository,
    private val accountRepository: AccountRepository
) : ViewModel() {
    /**
     * Profile owner's id; null until setupFriendInfo runs, and it falls back to the signed-in
     * account's id when no id is passed.
     */
    private var friendId: Long? = null
    private var friendName: String? = null
    val friends = MutableLiveData<Resource<Friend>>()
    val followings = MutableLiveData<Resource<Friend>>()

    /**
     * Every action result is posted to three parallel fields (friend, following and follower), so
     * each list page observing its own set receives the same value.
     */
    val friendAdded = MutableLiveData<Friend>()
    val friendRemoved = MutableLiveData<Long>()
    val friendAddError = MutableLiveData<FriendActionResult>()
    val friendRemoveError = MutableLiveData<FriendActionResult>()
    val followingFriendAdded = MutableLiveData<Friend>()
    val followingFriendRemoved = MutableLiveData<Long>()
    val followingFriendAddError = MutableLiveData<FriendActionResult>()
    val followingFriendRemoveError = MutableLiveData<FriendActionResult>()
    val followerFriendAdded = MutableLiveData<Friend>()
    val followerFriendRemoved = MutableLiveData<Long>()
    val followerFriendAddError = MutableLiveData<FriendActionResult>()
    val followerFriendRemoveError = MutableLiveData<FriendActionResult>()
    /**
     * Set to true after every send or remove outcome, success or failure, and when the refresh
     * stream errors, so observers know to reload.
     */
    val refreshRequested = MutableLiveData<Boolean>()
    val friendRequestError = MutableLiveData<FriendActionResult>()
    private val disposables = CompositeDisposable()

    init {
        // Both lists start as an empty success, so observers see an empty list before the first
        // stream value arrives.
        friends.value = Resource.Success(emptyList())
        followings.value = Resource.Success(emptyList())
        // Only an error from the refresh stream is handled, and it triggers markRefresh; emitted
        // values are ignored here.
        friendsAndFollowingsRepository.refreshStream()
            .subscribeBy(
                onError = {
                    markRefresh()
                }
            )
            .addTo(disposables)
    }

    /**
     * A failure also goes to friendRequestError, which has no remove counterpart. Errors thrown by
     * the stream itself are only printed and do not call markRefresh.
     */
    fun sendFriendRequest(id: Long) {
        friendRequestsRepository.sendFriendRequest(id)
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { result ->
                    result.fold({
                        friendAddError.postValue(it)
                        followerFriendAddError.postValue(it)
                        followingFriendAddError.postValue(it)
                        friendRequestError.postValue(it)
                        markRefresh()
                    }, {
                        friendAdded.postValue(it)
                        followingFriendAdded.postValue(it)
                        followerFriendAdded.postValue(it)
                        markRefresh()
                    })
                }
            )
            .addTo(disposables)
    }

    /**
     * Mirrors sendFriendRequest for removal: the success value, a Long, goes to all three removed
     * fields, and either outcome requests a refresh.
     */
    fun removeFriend(id: Long) {
        friendRequestsRepository.removeFriend(id)
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { result ->
                    result.fold({
                        friendRemoveError.postValue(it)
                        followerFriendRemoveError.postValue(it)
                        followingFriendRemoveError.postValue(it)
                        markRefresh()
                    }, {
                        friendRemoved.postValue(it)
                        followingFriendRemoved.postValue(it)
                        followerFriendRemoved.postValue(it)
                        markRefresh()
                    })
                }
            )
            .addTo(disposables)
    }

    fun reload() {
        loadFriends()
        loadFollowings()
    }

    /**
     * Either argument may be null, and each then falls back to the signed-in account on its own.
     * For example, setupFriendInfo(null, "Ann") takes the account id but keeps the name Ann; a
     * field stays null only when there is no account either.
     */
    fun setupFriendInfo(inputFriendId: Long?, friendName: String?) {
        friendId = inputFriendId ?: getAccountId()
        this.friendName = friendName ?: getAccountName()
    }

    /**
     * Each call adds another pair of subscriptions, so calling it twice posts every stream value
     * twice.
     */
    fun observeFriendsAndFollowings() {
        friendsAndFollowingsRepository.friendsStream()
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { friends.postValue(it) }
            )
            .addTo(disposables)
        friendsAndFollowingsRepository.followingsStream()
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { followings.postValue(it) }
            )
            .addTo(disposables)
    }

    fun subscribeFriends() {
        disposables.add(friendsAndFollowingsRepository.subscribeToFriends())
    }

    fun subscribeFollowings() {
        disposables.add(friendsAndFollowingsRepository.subscribeToFollowings())
    }

    /**
     * Null when there is no account or the account has no id.
     */
    fun getAccountId(): Long? = accountRepository.account()?.id?.toLong()

    fun getAccountName() = accountRepository.account()?.name

    fun loadFollowings() {
        disposables.add(friendsAndFollowingsRepository.fetchFollowings(requireFriendId()))
    }

    fun loadFriends() {
        disposables.add(friendsAndFollowingsRepository.fetchFriends(requireFriendId()))
    }

    /**
     * Throws IllegalArgumentException until setupFriendInfo has stored a non-null id; loadFriends
     * and loadFollowings call this before touching the repository.
     */
    fun requireFriendId(): Long {
        return friendId ?: throw IllegalArgumentException("Make sure to call setupFriendInfo in Fragment#onCreate()")
    }

    fun requireFriendName(): String {
        return friendName ?: throw IllegalArgumentException("Make sure to call setupFriendInfo in Fragment#onCreate()")
    }

    fun markRefresh() {
        refreshRequested.postValue(true)
    }

    fun clearSubscriptions() {
        // clear disposes the current subscriptions but leaves the container usable. After dispose
        // in onCleared, any disposable added later is disposed at once.
        disposables.clear()
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    /** The list pages' names of the view model's loads, actions and results. */
    fun getLoading(): MutableLiveData<Boolean> = refreshRequested
    /**
     * These aliases only return existing fields or forward calls. For example, getFriendsCount
     * returns followingFriendRemoved, and toggleBlock runs removeFriend.
     */
    fun getFollowingFriend() = followingFriendAdded
    fun getFollowerFriend() = followerFriendAdded
    fun getFriendsCount() = followingFriendRemoved
    fun getFollowersCount() = followerFriendRemoved
    fun getFollowRequestStatus() = followingFriendAddError
    fun getUnfollowRequestStatus() = followingFriendRemoveError
    fun getFollowerStatus() = followerFriendAddError
    fun getRemoveFriendStatus() = followerFriendRemoveError
    /**
     * Reloads the friends list, so setupFriendInfo must have run first.
     */
    fun loadFollowers() = loadFriends()
    fun loadFriendStatus(id: Long) = sendFriendRequest(id)
    fun toggleBlock(id: Long) = removeFriend(id)

    companion object
}
