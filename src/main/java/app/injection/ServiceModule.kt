/*
 * Declares Hilt singleton bindings for backend services and the repositories built over them. Most
 * services follow one pattern: an endpoint interface is created from the injected Retrofit and
 * wrapped in an Impl that other code injects by its service type, and repositories then take those
 * services. Dagger builds everything in dependency order, not in the order written here. Each
 * @Provides method is @Singleton, so a type gets one instance per application component. The
 * posts, comments and channel repositories share the event bus, and the first two also share
 * PostsV2Cache. MessagingService reaches PubNub only through a factory that rereads config and
 * account each time it runs.
 */
package app.injection

import accountbackend.AccountServiceImpl
import activitiesbackend.ActivitiesServiceImpl
import activitiesservice.ActivitiesService
import analyticsbackend.AnalyticsServiceImpl
import analyticsservice.AnalyticsService
import android.app.Application
import uk.co.valroro.lippert.R
import io.reactivex.android.schedulers.AndroidSchedulers
import app.account.AccountNotificationsRepository
import app.account.AccountNotificationsRepositoryImpl
import app.account.AccountRepository
import app.billing.SubscriptionPlanMapper2
import app.posts.PostRepository
import app.posts.PostUploadedRepository
import app.posts.PostUploadedRepositoryImpl
import app.posts.PostsRepositoryImpl
import app.posts.UploadedRepositoryV2
import app.posts.UploadedRepositoryV2Impl
import app.posts.mapping.PostMapper
import app.posts.mapping.SubscriptionGate
import article.ArticleRepository
import article.ArticleRepositoryImpl
import articlebackend.ArticleServiceImpl
import articleservice.ArticleService
import billingbackend.BillingServiceImpl
import billingservice.BillingService
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import app.comments.repository.CommentsRepositoryV2
import commentsbackend.CommentsServiceImpl
import commentsrepository.CommentsRepositoryV2Impl
import commentsservice.CommentsService
import conversation.ConversationRepository
import conversation.ConversationRepositoryImpl
import conversationbackend.ConversationServiceImpl
import conversationservice.ConversationService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import eventbus.DiscipleEventBus
import friendaccount.FriendAccountRepository
import friendaccount.FriendAccountRepositoryImpl
import friendaccountbackend.FriendAccountServiceImpl
import friendaccountservice.FriendAccountService
import friendrequests.EventTracker
import friendrequests.EventTrackerImpl
import friendrequestsbackend.FriendRequestsServiceImpl
import friendrequestsservice.FriendRequestsService
import friendsandfollowings.FriendsAndFollowingsRepository
import friendsandfollowings.FriendsAndFollowingsRepositoryImpl
import friendsandfollowingsbackend.FriendsAndFollowingsServiceImpl
import friendsandfollowingsservice.FriendsAndFollowingsService
import gcmbackend.GcmServiceImpl
import giphy.GiphyRepository
import giphy.GiphyRepositoryImpl
import giphybackend.GiphyServiceImpl
import giphyservice.GiphyService
import haptics.HapticFeedback
import haptics.HapticFeedbackImpl
import hashtags.HashtagsRepository
import hashtags.HashtagsRepositoryImpl
import hashtagsbackend.HashtagsServiceImpl
import hashtagsservice.HashtagsService
import images.ImageLoader
import java.util.UUID
import javax.inject.Singleton
import localstorage.AppStorageImpl
import s3.S3MediaUploader
import members.MembersRepository
import members.MembersRepositoryImpl
import membersbackend.MembersServiceImpl
import membersservice.MembersService
import mentions.MentionsRepository
import messagingbackend.ChatServiceImpl
import messagingbackend.MessagingServiceImpl
import messagingbackend.PubNubClientFactory
import messagingservice.ChatService
import messagingservice.MessagingService
import music.MusicRepository
import music.MusicRepositoryImpl
import musicbackend.MusicServiceImpl
import musicservice.MusicService
import notifications.NotificationsRepository
import notifications.NotificationsRepositoryImpl
import paywall.GetPaywall
import postsbackend.MediaUploader
import postsbackend.PostsServiceImpl
import postscache.PostsV2Cache
import postsservice.PostsService
import precardbackend.PrecardServiceImpl
import pubnub.PubNubRepository
import pubnub.PubNubRepositoryImpl
import pubnubbackend.PubNubServiceImpl
import pubnubservice.PubNubService
import retrofit2.Retrofit
import settingsbackend.SettingsServiceImpl
import startup.StartupRepository
import startup.StartupRepositoryImpl
import startupbackend.StartupServiceImpl
import startupservice.StartupService
import stickers.StickersRepository
import stickers.StickersRepositoryImpl
import stickersbackend.StickersServiceImpl
import stickersservice.StickersService
import storage.AppStorage
import uk.co.valroro.application.ArchiveItemsDtoInOut
import uk.co.valroro.application.JsonConfigurationIN
import uk.co.valroro.disciple.backend.service.account.AccountServiceRetrofit
import uk.co.valroro.disciple.backend.service.activities.ActivitiesServiceRetrofit
import uk.co.valroro.disciple.backend.service.analytics.AnalyticsServiceRetrofit
import uk.co.valroro.disciple.backend.service.article.ArticleServiceRetrofit
import uk.co.valroro.disciple.backend.service.comments.CommentsServiceRetrofit
import uk.co.valroro.disciple.backend.service.conversation.ConversationServiceRetrofit
import uk.co.valroro.disciple.backend.service.friendaccount.FriendAccountServiceRetrofit
import uk.co.valroro.disciple.backend.service.friendsandfollowings.FriendsAndFollowingsServiceRetrofit
import uk.co.valroro.disciple.backend.service.friendsendrequest.FriendRequestsServiceRetrofit
import uk.co.valroro.disciple.backend.service.gcm.GcmServiceRetrofit
import uk.co.valroro.disciple.backend.service.giphy.GiphyServiceRetrofit
import uk.co.valroro.disciple.backend.service.hashtags.HashtagsServiceRetrofit
import uk.co.valroro.disciple.backend.service.members.MembersServiceRetrofit
import uk.co.valroro.disciple.backend.service.messaging.ChatServiceRetrofit
import uk.co.valroro.disciple.backend.service.music.MusicServiceRetrofit
import uk.co.valroro.disciple.backend.service.posts.PostsServiceRetrofit
import uk.co.valroro.disciple.backend.service.precard.PrecardServiceRetrofit
import uk.co.valroro.disciple.backend.service.pubnub.PubNubServiceRetrofit
import uk.co.valroro.disciple.backend.service.settings.SettingsServiceRetrofit
import uk.co.valroro.disciple.backend.service.startup.StartupServiceRetrofit
import uk.co.valroro.disciple.backend.service.stickers.StickersServiceRetrofit
import uk.co.valroro.disciple.backend.service.subscription.BillingServiceRetrofit
import uk.co.valroro.disciple.backend.service.upload.UploadServiceRetrofit
import uk.co.valroro.disciple.core.deeplink.UnreadPostCounts
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepositoryImpl
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.gcm.GcmRepository
import uk.co.valroro.disciple.core.repository.gcm.GcmRepositoryImpl
import uk.co.valroro.disciple.core.repository.mentions.MentionsRepositoryImpl
import uk.co.valroro.disciple.core.service.account.AccountService
import uk.co.valroro.disciple.core.service.config.dto.JsonConfigurationDto
import uk.co.valroro.disciple.core.service.gcm.GcmService
import uk.co.valroro.disciple.core.service.music.dto.MusicArchiveItemsDto
import uk.co.valroro.disciple.core.service.precard.PrecardService
import uk.co.valroro.disciple.core.service.settings.SettingsService
import uploadbackend.UploadServiceImpl
import uploadservice.UploadService

/**
 * Installed in SingletonComponent, so these bindings can be injected anywhere in the Hilt
 * hierarchy below the application component.
 */
@Module
@InstallIn(SingletonComponent::class)
class ServiceModule {

    /**
     * Template for most services below: Retrofit creates the endpoint interface, and the Impl
     * adapts it to PostsService, which the posts repository consumes.
     */
    @Provides
    @Singleton
    fun providePostsService(retrofit: Retrofit): PostsService =
            PostsServiceImpl(PostsServiceRetrofit.create(retrofit))

    /**
     * This single cache instance goes to both the posts repository and the comments repository, so
     * whatever one stores in it the other can read.
     */
    @Provides
    @Singleton
    fun providePostsV2Cache() = PostsV2Cache()

    /**
     * Assembled by hand because the mapper and gate are created here rather than injected, so this
     * repository gets its own copies. UploadedRepositoryV2 is passed in as channelRepository and
     * the EventTracker as friendRequestsRepository.
     */
    @Provides
    @Singleton
    fun providePostsRepositoryV2(
            app: Application,
            postsService: PostsService,
            postsV2Cache: PostsV2Cache,
            postUploadedRepositoryV2: UploadedRepositoryV2,
            discipleEventBus: DiscipleEventBus,
            getPaywall: GetPaywall,
            getRequiredSubscription: SubscriptionPlanMapper2,
            friendRequestsRepository: EventTracker
    ): PostRepository {
        // The image callback captures the Application, which lives as long as this singleton, and
        // forwards each image-versions value and requested size to ImageLoader. The comments
        // repository gets a callback built the same way.
        val postMapper = PostMapper(getRequiredSubscription) { imageVersions2, size ->
            ImageLoader.createImageVersion(app, imageVersions2, size) }
        // The mapper and the gate are both given the one injected SubscriptionPlanMapper2.
        val subscriptionGate = SubscriptionGate(getRequiredSubscription)
        return PostsRepositoryImpl(
                postsService = postsService,
                postsV2Cache = postsV2Cache,
                channelRepository = postUploadedRepositoryV2,
                discipleEventBus = discipleEventBus,
                getPaywall = getPaywall,
                postMapper = postMapper,
                subscriptionGate = subscriptionGate,
                friendRequestsRepository = friendRequestsRepository
        )
    }

    /**
     * Needs the posts repository provided above, so Dagger creates that one first. It is also
     * handed PostsV2Cache directly, the same instance the posts repository holds, plus the
     * UploadService bound further down.
     */
    @Provides
    @Singleton
    fun provideCommentRepository(
            app: Application,
            discipleEventBus: DiscipleEventBus,
            commentsService: CommentsService,
            postsRepositoryV2: PostRepository,
            postsV2Cache: PostsV2Cache,
            uploadService: UploadService,
            friendRequestsRepository: EventTracker
    ): CommentsRepositoryV2 = CommentsRepositoryV2Impl(
            discipleEventBus = discipleEventBus,
            commentsService = commentsService,
            uploadService = uploadService,
            postsRepositoryV2 = postsRepositoryV2,
            postsV2Cache = postsV2Cache,
            friendRequestsRepository = friendRequestsRepository,
            createImageVersion = { imageVersions2, size ->
                ImageLoader.createImageVersion(app, imageVersions2, size) }
    )

    /**
     * Bound as UploadedRepositoryV2, the type the posts repository takes as channelRepository. The
     * bus is passed as a posting function, so the impl sees only a way to post events, not the bus
     * object.
     */
    @Provides
    @Singleton
    fun provideChannelRepository(
            discipleEventBus: DiscipleEventBus,
            messagingService: MessagingService,
            appRepository: AppRepository
    ): UploadedRepositoryV2 = UploadedRepositoryV2Impl(
            messagingService = messagingService,
            appRepository = appRepository,
            discipleEventBusAdapter = { event -> discipleEventBus.post(event) }
    )

    /**
     * registerTypeAdapter covers only the exact registered class, not its subclasses. The calls
     * modify the injected builder in place and return it, so create() sees all three adapters.
     * This Gson is the one MessagingService and the account notifications repository receive.
     */
    @Provides
    @Singleton
    fun provideGson(gsonBuilder: GsonBuilder): Gson {
        return gsonBuilder
                .registerTypeAdapter(MusicArchiveItemsDto::class.java, ArchiveItemsDtoInOut())
                .registerTypeAdapter(UnreadPostCounts::class.java, UnreadPostCounts.Companion.UnreadPostsCountsInOut())
                .registerTypeAdapter(JsonConfigurationDto::class.java, JsonConfigurationIN())
                .create()
    }

    /**
     * Backs the comments repository, which also reaches posts through PostRepository.
     */
    @Provides
    @Singleton
    fun provideCommentsService(retrofit: Retrofit): CommentsService
            = CommentsServiceImpl(CommentsServiceRetrofit.create(retrofit))

    /**
     * Repository over the GCM service bound just below; only the service touches Retrofit.
     */
    @Provides
    @Singleton
    fun provideGcmRepository(gcmService: GcmService): GcmRepository {
        return GcmRepositoryImpl(gcmService)
    }

    @Provides
    @Singleton
    fun provideGcmService(retrofit: Retrofit): GcmService {
        return GcmServiceImpl(GcmServiceRetrofit.create(retrofit))
    }

    @Provides
    @Singleton
    fun provideGiphyRepository(giphyService: GiphyService): GiphyRepository = GiphyRepositoryImpl(
            giphyService = giphyService
    )

    @Provides
    @Singleton
    fun provideGiphyService(retrofit: Retrofit): GiphyService = GiphyServiceImpl(
            GiphyServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideHashtagsService(retrofit: Retrofit): HashtagsService {
        return HashtagsServiceImpl(HashtagsServiceRetrofit.create(retrofit))
    }

    /**
     * Binds storage.AppStorage, a type separate from the LocalDataStorage that LogoutAction
     * imports under the alias AppStorage.
     */
    @Provides
    @Singleton
    fun provideAppStorage(app: Application): AppStorage {
        return AppStorageImpl(app)
    }

    @Provides
    @Singleton
    fun provideMembersRepository(membersService: MembersService): MembersRepository {
        return MembersRepositoryImpl(membersService = membersService)
    }

    /**
     * Built by named argument from the Retrofit interface; the members repository above depends on
     * it.
     */
    @Provides
    @Singleton
    fun provideMembersService(retrofit: Retrofit): MembersService {
        return MembersServiceImpl(
            membersServiceRetrofit = MembersServiceRetrofit.create(retrofit)
        )
    }

    /**
     * Binds the interface to MentionsRepositoryImpl as Dagger builds it, so that class must be
     * constructible by Dagger itself. Because the binding is a singleton, the impl is built once
     * and reused.
     */
    @Provides
    @Singleton
    fun provideMentionsRepository(impl: MentionsRepositoryImpl): MentionsRepository = impl

    /**
     * Takes the PubNub factory rather than a PubNub client, so building this service creates no
     * client; one is made only when the factory is called. Gson comes from provideGson with its
     * custom adapters.
     */
    @Provides
    @Singleton
    fun provideMessagingService(app: Application, pubNubFactory: PubNubClientFactory, gson: Gson): MessagingService {
        return MessagingServiceImpl(
                application = app,
                gson = gson,
                pubNubClientFactory = pubNubFactory
        )
    }

    @Provides
    @Singleton
    fun provideMusicRepository(musicService: MusicService): MusicRepository = MusicRepositoryImpl(
            musicService = musicService
    )

    @Provides
    @Singleton
    fun provideMusicService(retrofit: Retrofit): MusicService = MusicServiceImpl(
            MusicServiceRetrofit.create(retrofit)
    )

    /**
     * PostUploadedRepository is a separate singleton from UploadedRepositoryV2, though both are
     * built from MessagingService and AppRepository; only the V2 one also gets the event bus.
     */
    @Provides
    @Singleton
    fun provideMessageRepository(messagingService: MessagingService, appRepository: AppRepository): PostUploadedRepository =
            PostUploadedRepositoryImpl(
                    messagingService = messagingService,
                    appRepository = appRepository
            )

    @Provides
    @Singleton
    fun providePrecardService(retrofit: Retrofit): PrecardService = PrecardServiceImpl(PrecardServiceRetrofit.create(retrofit))

    /**
     * This repository is where providePubNub reads the publish key, each time a client is built.
     */
    @Provides
    @Singleton
    fun providePubNubRepository(pubNubService: PubNubService): PubNubRepository {
        return PubNubRepositoryImpl(pubNubService = pubNubService)
    }

    @Provides
    @Singleton
    fun providePubNubService(retrofit: Retrofit): PubNubService = PubNubServiceImpl(PubNubServiceRetrofit.create(retrofit))

    /**
     * Unlike most services here, the settings Impl needs the Application as well as its Retrofit
     * interface.
     */
    @Provides
    @Singleton
    fun provideSettingsService(app: Application, retrofit: Retrofit): SettingsService =
            SettingsServiceImpl(app = app, settingsServiceRetrofit = SettingsServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideStartupRepository(startupService: StartupService): StartupRepository {
        return StartupRepositoryImpl(startupService = startupService)
    }

    @Provides
    @Singleton
    fun provideStartupService(retrofit: Retrofit): StartupService {
        return StartupServiceImpl(startupServiceRetrofit = StartupServiceRetrofit.create(retrofit))
    }

    @Provides
    @Singleton
    fun provideStickersRepository(stickersService: StickersService): StickersRepository = StickersRepositoryImpl(
            stickersService = stickersService
    )

    @Provides
    @Singleton
    fun provideStickersService(retrofit: Retrofit): StickersService = StickersServiceImpl(
            stickersServiceRetrofit = StickersServiceRetrofit.create(retrofit)
    )

    /**
     * Bound as UploadService, since Dagger keys on the return type, not the method name; the
     * comments repository receives it. Its MediaUploader is the S3MediaUploader bound by
     * provideAwsUploader.
     */
    @Provides
    @Singleton
    fun provideUploadRepository(retrofit: Retrofit, awsUploader: MediaUploader): UploadService =
            UploadServiceImpl(mediaUploader = awsUploader, uploadServiceRetrofit = UploadServiceRetrofit.create(retrofit))

    /**
     * Also keyed by return type, this supplies every injected HapticFeedback with the singleton
     * HapticFeedbackImpl, which Dagger must be able to construct itself.
     */
    @Provides
    @Singleton
    fun provideDiscoverRepository(impl: HapticFeedbackImpl): HapticFeedback = impl

    @Provides
    @Singleton
    fun provideHashtagsRepository(hashtagsService: HashtagsService): HashtagsRepository = HashtagsRepositoryImpl(
            hashtagsService = hashtagsService)

    /**
     * The factory holds a lambda, so no client exists at injection. Every call to it runs
     * providePubNub again and builds a new PubNub from the keys and account present at that
     * moment, so a later call can pick up a different account or keys. AppRepository,
     * AccountRepository and Application are not provided in this module.
     */
    @Provides
    @Singleton
    fun providePubNubClientFactory(app: Application, appRepository: AppRepository, pubNubRepository: PubNubRepository, accountRepository: AccountRepository) =
            PubNubClientFactory {
                providePubNub(appRepository, pubNubRepository, accountRepository, app)
            }

    private fun providePubNub(appRepository: AppRepository, pubNubRepository: PubNubRepository, accountRepository: AccountRepository, app: Application): PubNub {
        // The subscribe key comes from the app's PubNub config and the publish key from
        // PubNubRepository. A missing config, pubnub block or key yields the empty-string fallback
        // in its place.
        val pubnubChannels = appRepository.appPubNub()?.pubnub
        val publishKey = pubNubRepository.publishKey() ?: ""
        val subscribeKey = pubnubChannels?.subscribeKey ?: ""
        val currentAccount = accountRepository.getCurrentAccount()
        // Without a signed-in account, a random id identifies this client
        val uuid = currentAccount?.id ?: UUID.randomUUID().toString()

        StringBuilder().append("MessagingPubnub SUBSCRIBER KEY: ").append(subscribeKey)
        StringBuilder().append("MessagingPubnub PUBLISHER  KEY: ").append(publishKey)

        // The presence timeout is in seconds; after it passes, PubNub treats a client that has
        // stopped sending heartbeats as gone.
        val pnConfiguration = PNConfiguration(UserId(uuid))
                .setSubscribeKey(subscribeKey)
                .setPublishKey(publishKey)
                .setPresenceTimeout(20)
        // PubNub's own service, unless the setting pubnub_origin (or the system property lippert.pubnub.origin) names another
        val origin = java.net.URI(System.getProperty("lippert.pubnub.origin") ?: app.getString(R.string.pubnub_origin))
        pnConfiguration.setOrigin(origin.authority).setSecure(origin.scheme == "https")

        return PubNub(pnConfiguration)
    }

    /**
     * S3MediaUploader, given the Application, is the MediaUploader that provideUploadRepository
     * wraps into UploadService.
     */
    @Provides
    @Singleton
    fun provideAwsUploader(app: Application): MediaUploader = S3MediaUploader(app)

    /**
     * Gets the Gson from provideGson, with its custom adapters, together with the messaging
     * service and the startup and app repositories.
     */
    @Provides
    @Singleton
    fun provideAccountNotificationsRepository(messagingService: MessagingService,
                                              gson: Gson,
                                              startupRepository: StartupRepository,
                                              appRepository: AppRepository
    ): AccountNotificationsRepository = AccountNotificationsRepositoryImpl(
            messagingService = messagingService,
            gson = gson,
            appRepository = appRepository,
            startupRepository = startupRepository
    )

    @Provides
    @Singleton
    fun provideAccountService(retrofit: Retrofit): AccountService = AccountServiceImpl(
            AccountServiceRetrofit.create(retrofit))

    /**
     * Notifications are built over ActivitiesService, which is bound just below, plus the
     * Application.
     */
    @Provides
    @Singleton
    fun provideNotificationsRepository(application: Application, activitiesService: ActivitiesService): NotificationsRepository =
            NotificationsRepositoryImpl(application, activitiesService)

    @Provides
    @Singleton
    fun provideActivitiesService(retrofit: Retrofit): ActivitiesService = ActivitiesServiceImpl(
            ActivitiesServiceRetrofit.create(retrofit))

    /**
     * Besides its service, this needs AppRepository and AccountRepository, neither of which this
     * module provides.
     */
    @Provides
    @Singleton
    fun provideAnalyticsRepository(analyticsService: AnalyticsService,
                                   appRepository: AppRepository,
                                   accountRepository: AccountRepository): AnalyticsRepository {
        return AnalyticsRepositoryImpl(
                analyticsService = analyticsService,
                appRepository = appRepository,
                accountRepository = accountRepository
        )
    }

    @Provides
    @Singleton
    fun provideAnalyticsService(retrofit: Retrofit): AnalyticsService = AnalyticsServiceImpl(
            AnalyticsServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideArticleRepository(articleService: ArticleService): ArticleRepository = ArticleRepositoryImpl(
            articleService)

    @Provides
    @Singleton
    fun provideArticleService(retrofit: Retrofit): ArticleService =
            ArticleServiceImpl(
                    ArticleServiceRetrofit.create(retrofit))

    /**
     * The Impl receives the Android main-thread scheduler as its first, positional argument,
     * alongside the named Retrofit interface.
     */
    @Provides
    @Singleton
    fun provideBillingService(retrofit: Retrofit): BillingService =
            BillingServiceImpl(
                    AndroidSchedulers.mainThread(),
                    billingServiceRetrofit = BillingServiceRetrofit.create(retrofit)
            )

    @Provides
    @Singleton
    fun provideChatService(retrofit: Retrofit): ChatService = ChatServiceImpl(
            ChatServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideConversationRepository(conversationService: ConversationService): ConversationRepository = ConversationRepositoryImpl(
            conversationService)

    @Provides
    @Singleton
    fun provideConversationService(retrofit: Retrofit): ConversationService = ConversationServiceImpl(
            ConversationServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideFriendAccountRepository(accountService: FriendAccountService): FriendAccountRepository = FriendAccountRepositoryImpl(
            accountService)

    @Provides
    @Singleton
    fun provideFriendAccountService(retrofit: Retrofit): FriendAccountService = FriendAccountServiceImpl(
            FriendAccountServiceRetrofit.create(retrofit))

    /**
     * Bound as EventTracker over FriendRequestsService; the posts and comments repositories
     * receive it under the parameter name friendRequestsRepository.
     */
    @Provides
    @Singleton
    fun provideFriendRequestsRepository(friendRequestsService: FriendRequestsService): EventTracker {
        return EventTrackerImpl(friendRequestsService)
    }

    @Provides
    @Singleton
    fun provideFriendRequestsService(retrofit: Retrofit): FriendRequestsService =
            FriendRequestsServiceImpl(FriendRequestsServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideFriendsAndFollowingsRepository(friendsAndFollowingsService: FriendsAndFollowingsService): FriendsAndFollowingsRepository =
            FriendsAndFollowingsRepositoryImpl(
                    friendsAndFollowingsService = friendsAndFollowingsService)

    /**
     * Service for the friends-and-followings repository directly above; like the others, it is
     * built once from Retrofit.
     */
    @Provides
    @Singleton
    fun provideFriendsAndFollowingsService(retrofit: Retrofit): FriendsAndFollowingsService =
            FriendsAndFollowingsServiceImpl(FriendsAndFollowingsServiceRetrofit.create(retrofit))
}
