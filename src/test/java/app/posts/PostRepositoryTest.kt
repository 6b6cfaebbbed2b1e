/*
 * Tests PostsRepositoryImpl over a Retrofit PostsService pointed at the seeded StubServer, with a
 * member signed in, a GetPaywall that answers an empty Paywall and a PostsV2Cache the test can
 * inspect. Results are read in two ways: answer() keeps what an Observable emits until waitFor
 * sees a value, and the wall page is polled from getPagedPosts until it is Resource.Loaded. The
 * tests cover a wall's order and per-member markers, two successive calls on post 1 that leave it
 * liked with two likes and then unliked with one, and refusals that come back as Either.Left
 * carrying the server's code and message.
 */
package app.posts

import testing.signIn
import android.app.Application
import app.AppConnectivityError
import app.billing.SubscriptionPlanMapper
import app.billing.SubscriptionPlanMapper2
import app.injection.NetworkModule
import app.posts.mapping.PostMapper
import com.google.gson.Gson
import either.Either
import images.ImageLoader
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import paywall.GetPaywall
import paywall.Paywall
import posts.PostsService
import postscache.PostsV2Cache
import resource.Resource
import session.LoginDataVault
import session.SessionObserver
import stubserver.StubServer
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class PostRepositoryTest {
    private lateinit var server: StubServer
    private lateinit var posts: PostRepository
    /**
     * Kept in a field so the first test can check what the repository wrote into it; JUnit builds
     * a new instance for every test, so each test starts with an empty cache.
     */
    private val cache = PostsV2Cache()

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        val app = RuntimeEnvironment.getApplication() as Application
        signIn("ada@example.org", "lovelace1815")
        val module = NetworkModule()
        val retrofit = module.provideRetrofit(module.provideServerUrl(app), module.provideOkHttpClient(LoginDataVault(app), AppConnectivityError(), SessionObserver()), Gson())
        // Answers at once with a default Paywall, so the mapper has no subscription plans to
        // attach to posts.
        val noPlans = object : GetPaywall { override fun invoke() = Single.just(Paywall()) }
        val mapper = PostMapper(SubscriptionPlanMapper2(SubscriptionPlanMapper())) { versions, size -> ImageLoader.createImageVersion(app, versions, size) }
        posts = PostsRepositoryImpl(retrofit.create(PostsService::class.java), cache, noPlans, mapper)
    }

    @After
    fun tearDown() = server.stop()

    /** The first answer, which comes on the main thread. */
    private fun <T> io.reactivex.Observable<T>.answer(): T {
        var answer: T? = null
        // Each emission overwrites answer; waitFor returns as soon as it is non-null, which
        // normally means the first item.
        subscribe { answer = it }
        return waitFor { answer }!!
    }

    /**
     * An unchecked cast: a Left fails the test with a ClassCastException rather than an assertion
     * message.
     */
    private fun <T> Either<*, T>.value() = (this as Either.Right).value

    @Test
    fun aWallsPostsComeNewestFirstMarkedForTheMember() {
        // searchPosts only starts the request; its result is read from getPagedPosts below.
        posts.searchPosts("walls", "w1", "", 1)
        // blockingFirst gives the stream's current or next item, and the as? cast gives null for
        // any state other than Loaded, so waitFor keeps polling.
        val page = waitFor { posts.getPagedPosts().blockingFirst() as? Resource.Loaded }!!.data
        assertEquals(listOf("2", "1"), page.map { it.id })
        assertEquals(listOf(false, false), page.map { it.metadata.liked })
        assertEquals(1, page[1].metadata.likesCount)
        // The first post carries a poll; its two questions hold 0 and 1 votes.
        assertEquals(listOf(0, 1), page[0].poll!!.questions.map { it.votesCount })
        assertEquals("everyone", page[1].paragraph.hashTags.single().text)
        assertTrue(posts.canPost())
        // The repository stores each loaded post in the cache under its id, checked here for post
        // 2.
        assertEquals(page[0], cache.get("2"))
    }

    @Test
    fun likingAPostAndTakingTheLikeBackCountOnTheBackend() {
        val liked = posts.getPostSummary("1").answer().value()
        assertEquals(true to 2, liked.metadata.liked to liked.metadata.likesCount)
        val unliked = posts.getPost2("1").answer().value()
        assertEquals(false to 1, unliked.metadata.liked to unliked.metadata.likesCount)
    }

    @Test
    fun anUnknownPostOrAnotherMembersEditIsRefusedWithTheServersReason() {
        // An unknown id comes back as a Left carrying the server's status code and its message
        // unchanged.
        val missing = (posts.getPostById(99).answer() as Either.Left).value
        assertEquals(404 to "No such post.", missing.errorCode to missing.errorMessage)
        val notMine = (posts.editPostText("1", "Mine now").answer() as Either.Left).value
        // Editing a post the server does not let this member edit gives a 403.
        assertEquals(403, notMine.errorCode)
    }
}
