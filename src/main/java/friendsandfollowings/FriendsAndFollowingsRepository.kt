package friendsandfollowings

import friendsandfollowingsservice.FriendsAndFollowingsService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Friend

/** A member's friends and the members they follow, each list as it loads. */
interface FriendsAndFollowingsRepository {
    fun friendsStream(): Observable<Resource<Friend>>
    fun followingsStream(): Observable<Resource<Friend>>

    /** Fails when a list could not be loaded. */
    fun refreshStream(): Observable<Unit>

    fun fetchFriends(userId: Long): Disposable
    fun fetchFollowings(userId: Long): Disposable

    /** The lists' next pages: the backend sends each list whole, so there are none. */
    fun subscribeToFriends(): Disposable
    fun subscribeToFollowings(): Disposable
}

class FriendsAndFollowingsRepositoryImpl(private val friendsAndFollowingsService: FriendsAndFollowingsService) : FriendsAndFollowingsRepository {
    private val friends = BehaviorSubject.create<Resource<Friend>>()
    private val followings = BehaviorSubject.create<Resource<Friend>>()
    private val failures = PublishSubject.create<Throwable>()

    override fun friendsStream(): Observable<Resource<Friend>> = friends
    override fun followingsStream(): Observable<Resource<Friend>> = followings
    // a stream ends at its first error: a later failure, with no one left to tell, is dropped
    override fun refreshStream(): Observable<Unit> = failures.flatMap { Observable.error<Unit>(it) }

    override fun fetchFriends(userId: Long) = load(friendsAndFollowingsService.friends(userId), friends)
    override fun fetchFollowings(userId: Long) = load(friendsAndFollowingsService.followings(userId), followings)

    override fun subscribeToFriends(): Disposable = Disposables.disposed()
    override fun subscribeToFollowings(): Disposable = Disposables.disposed()

    private fun load(request: Single<List<Friend>>, list: BehaviorSubject<Resource<Friend>>): Disposable {
        list.onNext(Resource.Loading(list.value?.data.orEmpty()))
        return request.subscribeOn(Schedulers.io()).subscribe({ list.onNext(Resource.Loaded(it)) }, {
            list.onNext(Resource.Error(list.value?.data.orEmpty(), it))
            failures.onNext(it)
        })
    }
}
