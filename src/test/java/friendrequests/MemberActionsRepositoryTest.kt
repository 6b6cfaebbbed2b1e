/*
 * Runs FriendAccountRepositoryImpl and EventTrackerImpl against a StubServer seeded with SEED,
 * through the app's own Retrofit stack from NetworkModule, signed in as the first seeded user.
 * setUp starts the server, signs in and then builds Retrofit; tearDown stops the server after each
 * test. Each call returns an Rx Observable that answer() reads, and effects on the server side are
 * checked in the JSON that server.state() returns.
 */
package friendrequests

import android.app.Application
import app.AppConnectivityError
import app.injection.NetworkModule
import com.google.gson.Gson
import either.Either
import friendaccount.FriendAccountRepositoryImpl
import friendaccount.FriendAccountService
import friendrequestsservice.FriendRequestsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.LoginDataVault
import session.SessionObserver
import stubserver.StubServer
import testing.signIn
import testing.waitFor
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.kernel.model.value.Relationship

/** What one member does to another, and another's profile, through the app's repositories and the stand-in's rules. */
@RunWith(RobolectricTestRunner::class)
class MemberActionsRepositoryTest {
    private lateinit var server: StubServer
    private lateinit var requests: EventTracker
    private lateinit var profiles: FriendAccountRepositoryImpl

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        val app = RuntimeEnvironment.getApplication() as Application
        signIn("ada@example.org", "lovelace1815")
        val module = NetworkModule()
        val retrofit = module.provideRetrofit(module.provideServerUrl(app), module.provideOkHttpClient(LoginDataVault(app), AppConnectivityError(), SessionObserver()), Gson())
        requests = EventTrackerImpl(retrofit.create(FriendRequestsService::class.java))
        profiles = FriendAccountRepositoryImpl(retrofit.create(FriendAccountService::class.java))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Subscribes, keeps the emitted value and lets waitFor pump the main looper until it is set.
     * Errors are swallowed, so a call that fails or never emits ends in a NullPointerException
     * from the !! operator.
     */
    private fun <T> io.reactivex.Observable<T>.answer(): T {
        var answer: T? = null
        subscribe({ answer = it }, {})
        return waitFor { answer }!!
    }

    /**
     * Only valid on a Left. A Right makes the cast throw ClassCastException.
     */
    private fun Either<BasicError, *>.code() = ((this as Either.Left).value).errorCode

    @Test
    fun aMembersProfileIsSeenWithHowTheyStandAndAnUnknownOneIsRefused() {
        // In the seed, member "3" has no relation to the signed-in user, member "2" is a friend,
        // and "99" does not exist, so it is answered with 404.
        val alan = (profiles.getFriendAccount("3").answer() as Either.Right).value
        assertEquals("Alan Turing", alan.displayName)
        assertEquals(Relationship.NO_RELATION, alan.relationship)
        assertEquals(Relationship.FRIEND, (profiles.getFriendAccount("2").answer() as Either.Right).value.relationship)
        assertEquals(404, profiles.getFriendAccount("99").answer().code())
    }

    @Test
    fun aMessageRequestGoesToNonFriendsOnlyAndEndingAFriendshipNeedsOne() {
        assertTrue(requests.sendFriendRequest(3).answer() is Either.Right)
        // users[2] is member 3, and the request is stored there under the sender's id, "1".
        assertEquals(listOf("1"), server.state().getAsJsonArray("users")[2].asJsonObject.getAsJsonArray("friendRequests").map { it.asString })
        // New Member is a friend already
        assertEquals(422, requests.sendFriendRequest(2).answer().code())
        assertTrue(requests.unfriendUser("2").answer() is Either.Right)
        // Once the friendship has ended, ending it again finds nothing and gets 404.
        assertEquals(404, requests.unfriendUser("2").answer().code())
    }

    @Test
    fun aReportNeedsAReasonAndMayBlockTheMemberToo() {
        var refused: Throwable? = null
        // An empty reason is refused. The error arrives in onError as a retrofit2 HttpException.
        requests.reportUser(FriendRequest("3", "", false)).subscribe({}, { refused = it })
        assertTrue(waitFor { refused } is retrofit2.HttpException)
        var done = false
        requests.reportUser(FriendRequest("3", "Spam", true)).subscribe({ done = true }, {})
        // waitFor stops only on a non-null value, so takeIf turns false into null until the report
        // completes.
        waitFor { done.takeIf { it } }
        val ada = server.state().getAsJsonArray("users")[0].asJsonObject
        // users[0] is the signed-in member, whose blocked list gains the reported member because
        // the block flag was true.
        assertEquals(listOf("3"), ada.getAsJsonArray("blocked").map { it.asString })
        assertEquals("Spam", server.state().getAsJsonArray("reports")[0].asJsonObject.get("reason").asString)
    }
}
