/*
 * Drives PostsFeature as PostsModule builds it from the app's network, upload and post classes,
 * against the seeded StubServer after signing a member in. Results of load requests come through
 * the observePosts stream: loaded subscribes, notes how many items it has already seen, runs the
 * request and waits for a Resource.Loaded that arrives after that point. The paywall and the
 * realtime messaging are replaced in setUp by objects that answer an empty Paywall and emit
 * nothing. The tests cover ordering, liking, refusal of a blank post and paging up to a position;
 * the last one builds the app's own messaging client to see a processed post reported through a
 * callback.
 */
package app.posts

import android.app.Application
import app.AppConnectivityError
import app.billing.SubscriptionPlanMapper
import app.billing.SubscriptionPlanMapper2
import app.config.ConfigurationModule
import app.injection.ServiceModule
import app.injection.NetworkModule
import app.injection.PostsModule
import app.posts.mapping.PostMapper
import com.google.gson.Gson
import either.Either
import eventbus.DiscipleEventBus
import images.ImageLoader
import io.reactivex.Observable
import io.reactivex.Single
import messagingservice.MessagingService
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
import testing.signIn
import testing.waitFor
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.posts.model.value.SortType
import uk.co.valroro.disciple.core.service.posts.dto.PostRequestOptionsDto

@RunWith(RobolectricTestRunner::class)
class PostsFeatureTest {
    private lateinit var server: StubServer
    private lateinit var posts: PostsFeature

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        val app = RuntimeEnvironment.getApplication() as Application
        signIn("ada@example.org", "lovelace1815")
        val network = NetworkModule()
        val retrofit = network.provideRetrofit(network.provideServerUrl(app), network.provideOkHttpClient(LoginDataVault(app), AppConnectivityError(), SessionObserver()), Gson())
        val service = retrofit.create(PostsService::class.java)
        // Answers at once with a default Paywall, so no subscription plans are involved.
        val noPlans = object : GetPaywall { override fun invoke() = Single.just(Paywall()) }
        val plans = SubscriptionPlanMapper2(SubscriptionPlanMapper())
        val mapper = PostMapper(plans) { versions, size -> ImageLoader.createImageVersion(app, versions, size) }
        val services = ServiceModule()
        // no realtime messages in these tests: no post's media are processed
        val messaging = object : MessagingService {
            // Observable.never neither emits nor completes, so nothing here is ever told that a
            // post's media are ready.
            override fun messages() = Observable.never<Pair<String, String>>()
            override fun subscribe(channel: String) = Unit
            override fun unsubscribe(channel: String) = Unit
            override fun publish(channel: String, message: Any) = Unit
            override fun reconnect() = Unit
            override fun hereNow(channel: String) = Observable.never<Either<uk.co.valroro.disciple.core.kernel.model.value.BasicError, Int>>()
        }
        // The configuration service is created here without being loaded, unlike in the last test,
        // which loads it before use.
        val appRepository = AppRepository(ConfigurationModule().createConfigurationService(app, Gson(), retrofit))
        // The same noPlans paywall is given both to the repository and to the feature.
        posts = PostsModule().createPostsFeature(
            service, app, services.provideUploadRepository(retrofit, services.provideAwsUploader(app)),
            PostsRepositoryImpl(service, PostsV2Cache(), noPlans, mapper),
            PostUploadedRepositoryImpl(messaging, appRepository), UploadedRepositoryV2Impl(messaging, appRepository) {},
            DiscipleEventBus(), noPlans, plans
        )
    }

    @After
    fun tearDown() = server.stop()

    /** The wall w1's posts in the given order, as the next load shows them. */
    private fun wall(sort: SortType): List<Post> = loaded { posts.fetchWallPosts("w1", sort, "", 0, 0) }

    /** The posts that [load] shows. */
    private fun loaded(load: () -> Unit): List<Post> {
        // A CopyOnWriteArrayList, so the subscription's callback can append while waitFor reads
        // without a ConcurrentModificationException.
        val seen = java.util.concurrent.CopyOnWriteArrayList<Resource<Post>>()
        val watch = posts.observePosts().subscribe { seen += it }
        // Items delivered on subscribe are counted here and skipped below: if one Loaded state
        // were replayed at once, before would be 1 and only later items could end the wait.
        val before = seen.size
        load()
        // Takes the newest item since the request and waits until it is Loaded; the subscription
        // is disposed only after the result is in hand.
        return waitFor { (seen.drop(before).lastOrNull() as? Resource.Loaded)?.data }!!.also { watch.dispose() }
    }

    private fun make(text: String): Either<*, Post> {
        var made: Either<*, Post>? = null
        // Creates a post on wall w1 with only text, leaving every list empty and every optional
        // part null; the result is kept from the callback.
        posts.createPost(PostRequestOptionsDto("w1"), text, emptyList(), null, emptyList(), null, null).subscribe { made = it }
        return waitFor { made }!!
    }

    @Test
    fun aPostMadeOnAWallComesFirstAmongItsNewest() {
        assertTrue(make("Soundcheck at six") is Either.Right)
        // The new post heads the wall sorted by RECENT, ahead of its two seeded posts.
        assertEquals(listOf("Soundcheck at six", "Which city should come first?", "Hello #everyone, the tour starts in May"), wall(SortType.RECENT).map { it.content })
        // The server appends the new record at the end of its posts array, with author 1.
        assertEquals("1", server.state().getAsJsonArray("posts").last().asJsonObject.get("author").asString)
    }

    @Test
    fun theHottestComeFirstAndALikeCountsForTheMember() {
        assertEquals(listOf("1", "2"), wall(SortType.HOTTEST).map { it.id })
        var liked: Post? = null
        // The empty error handler keeps a failed like away from RxJava's global error handler;
        // liked then stays null.
        posts.likePost("2", 0).subscribe({ liked = it }, {})
        assertTrue(waitFor { liked }!!.liked)
        // one like each: the newest first
        assertEquals(listOf("2" to true, "1" to false), wall(SortType.HOTTEST).map { it.id to it.liked })
    }

    @Test
    fun aGroupsWallComesInTheOrderAskedFor() {
        // A group's wall, g1, is loaded through a separate call and sorted by HOTTEST.
        assertEquals(listOf("1", "2"), loaded { posts.loadGroupPosts("g1", SortType.HOTTEST, "", 0, 0) }.map { it.id })
    }

    @Test
    fun aBlankPostIsRefused() {
        assertTrue(make(" ") is Either.Left)
        // The refused post is not stored: the server still holds exactly its three seeded posts.
        assertEquals(3, server.state().getAsJsonArray("posts").size())
    }

    @Test
    fun aWallLoadedUpToAPostGathersThePagesThatHoldIt() {
        val stored = server.state().getAsJsonArray("posts")
        // Adds 25 posts to w1 with ids 101 to 125 and contents News 1 to News 25, each one
        // published later than the one before, so w1 holds 27 posts.
        for (i in 1..25) stored.add(com.google.gson.JsonParser.parseString("""{"id": ${100 + i}, "wall": "w1", "author": "2", "content": "News $i", "published_at": "2026-11-${String.format("%02d", i)}T09:00:00Z", "likes": []}"""))
        val seen = java.util.concurrent.CopyOnWriteArrayList<Resource<Post>>()
        // This test needs no skipping of replayed items, since it takes the last Loaded state and
        // checks its size.
        posts.observePosts().subscribe { seen += it }
        // the 23rd newest post is on the second page of 20
        posts.fetchWallPosts("w1", SortType.RECENT, "", 0, 22)
        val shown = waitFor { seen.lastOrNull() as? Resource.Loaded }!!.data
        assertEquals(27, shown.size)
        assertEquals("News 5", shown[22].content)
    }

    @Test
    fun aPostWhoseMediaAreStillProcessedIsHeardOfWhenTheBackendAnnouncesIt() {
        val app = RuntimeEnvironment.getApplication() as Application
        val network = NetworkModule()
        val retrofit = network.provideRetrofit(network.provideServerUrl(app), network.provideOkHttpClient(LoginDataVault(app), AppConnectivityError(), SessionObserver()), Gson())
        // The configuration is loaded and waited for before anything reads it.
        val configuration = ConfigurationModule().createConfigurationService(app, Gson(), retrofit).also { it.loadConfiguration().blockingFirst() }
        val appRepository = AppRepository(configuration)
        // the app's own realtime client, as ServiceModule makes it, over the stand-in's PubNub
        val services = ServiceModule()
        val accounts = dagger.hilt.EntryPoints.get(app, uk.co.valroro.domain.account.OnBoardingEditAccountView.Dependencies::class.java).accountRepository
        // The messaging client is built as the app builds it, through the module's client factory,
        // its repository and its service over the same Retrofit, together with the account
        // repository from Hilt.
        val realtime = services.provideMessagingService(app, services.providePubNubClientFactory(app, appRepository, services.providePubNubRepository(services.providePubNubService(retrofit)), accounts), Gson())
        val heard = java.util.concurrent.CopyOnWriteArrayList<eventbus.BusEvent>()
        // The callback collects every bus event the repository raises, so the test can check what
        // was reported.
        val uploads = UploadedRepositoryV2Impl(realtime, appRepository) { heard += it }

        // a picture posted a moment ago, still being processed
        server.state().getAsJsonArray("posts").add(com.google.gson.JsonParser.parseString("""{"id":"9","wall":"w2","author":"1","content":"","images":["k9"],"processing":true,"likes":[]}"""))
        // Registers post 9 on wall w2 as uploaded; the server's record above marks it as still
        // processing.
        uploads.add("9", "w2")
        testing.waitUntil { heard.isNotEmpty() }
        // single() also fails if more than one event was heard, and the cast fails for any event
        // other than PostCreated.
        assertEquals("9" to "w2", (heard.single() as eventbus.BusEvent.PostCreated).let { it.postId to it.wall })
    }
}
