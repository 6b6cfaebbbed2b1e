/*
 * Loads another member's profile by id: the implementation sends the id unchanged into the
 * service's GET and hands the single answer to answerOnMain, whose Observable of Either is what
 * callers receive.
 */
package friendaccount

import either.Either
import either.answerOnMain
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Another member's profile, as the signed-in member sees it. */
interface FriendAccountRepository {
    fun getFriendAccount(userId: String): Observable<Either<BasicError, Friend>>
}

class FriendAccountRepositoryImpl(private val service: FriendAccountService) : FriendAccountRepository {
    override fun getFriendAccount(userId: String) = service.getUser(userId).answerOnMain()
}

interface FriendAccountService {
    /**
     * Retrofit fills {id} with userId as given, encoding it for the path.
     */
    @GET("/api/v1/users/{id}")
    fun getUser(@Path("id") userId: String): Single<Friend>
}
