package app.injection

import invites.InviteTracker
import app.invite.InviteViewModel
import app.chat.view.ConversationsViewModel
import app.network.DeviceHelper
import uk.co.valroro.disciple.core.repository.mentions.MentionsRepositoryImpl
import mentions.AtMentionWatcherFactory
import mentions.MentionsRepository
import eventbus.DiscipleEventBus
import messagingservice.MessagingService
import app.posts.UploadedRepositoryV2Impl
import app.posts.UploadedRepositoryV2
import app.posts.PostUploadedRepositoryImpl
import app.posts.PostUploadedRepository
import app.posts.PostRepository
import app.posts.PostsRepositoryImpl
import app.posts.mapping.PostMapper
import images.ImageLoader
import postscache.PostsV2Cache
import conversation.ConversationRepository
import friendaccount.FriendAccountRepository
import friendaccount.FriendAccountRepositoryImpl
import friendaccount.FriendAccountService
import conversation.ConversationRepositoryImpl
import conversationservice.ConversationService
import friendrequests.EventTracker
import friendrequests.EventTrackerImpl
import friendrequestsservice.FriendRequestsService
import uk.co.valroro.domain.messages.ViewModelMessages
import accountbackend.AccountServiceImpl
import app.gcm.GcmManager
import app.gcm.PushDeepLink
import app.gcm.PushNotifier
import gcmbackend.GcmServiceImpl
import android.app.Application
import uk.co.valroro.disciple.core.repository.app.AppRepository
import app.account.AccountStoreProxy
import app.account.AccountStoreProxyImpl
import app.account2.AccountMapper
import app.account2.SharedPrefAccountStore
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import groups.GroupsRepository
import groups.GroupsRepositoryImpl
import javax.inject.Singleton
import music.MusicRepository
import music.MusicRepositoryImpl
import members.MembersService
import posts.PostsService
import members.MembersRepository
import members.MembersRepositoryImpl
import hashtags.HashtagsRepository
import hashtags.HashtagsRepositoryImpl
import hashtagsservice.HashtagsService
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepositoryImpl
import app.livestream.BroadcastPlayerFactory
import app.livestream.ChatRepository
import app.livestream.ChatViewModel
import app.livestream.LiveStreamViewModel
import app.livestream.PlayerDimensions
import app.livestream2.LiveStreamManager
import app.billing.SubscriptionPlanMapper
import app.billing.SubscriptionPlanMapper2
import billing.RestoreOwnedSubscriptions
import paywall.GetPaywall
import app.premium.IsPremiumApp
import app.register.RegisterViewModel
import app.platform.ToastFactory
import uk.co.valroro.domain.livechat.data.GetLiveStreamRequiredSubscription
import postsbackend.MediaUploader
import retrofit2.Retrofit
import s3.S3MediaUploader
import startup.StartupRepository
import startup.StartupRepositoryImpl
import startupbackend.StartupServiceImpl
import startupservice.StartupService
import uk.co.valroro.disciple.backend.service.startup.StartupServiceRetrofit
import uk.co.valroro.disciple.backend.service.account.AccountServiceRetrofit
import uk.co.valroro.disciple.backend.service.gcm.GcmServiceRetrofit
import uk.co.valroro.disciple.core.repository.gcm.GcmRepository
import uk.co.valroro.disciple.core.repository.gcm.GcmRepositoryImpl
import uk.co.valroro.disciple.core.service.gcm.GcmService
import uk.co.valroro.disciple.backend.service.upload.UploadServiceRetrofit
import uk.co.valroro.disciple.core.service.account.AccountService
import upload.UploadService
import app.account.AccountRepository
import app.account.AccountNotificationsRepository
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import app.account.confirmemail.EmailConfirmationFragment
import usecase.SendEmailConfirmationUseCase
import uploadbackend.UploadServiceImpl

/**
 * What the member's account is built from: its store on the device, its backend, its uploads and
 * its groups; the start-up state; and this installation's push registration.
 */
@Module
@InstallIn(SingletonComponent::class)
class AccountModule {

    @Provides
    @Singleton
    fun provideAccountStore(application: Application, gson: Gson, accountMapper: AccountMapper): AccountStoreProxy =
        AccountStoreProxyImpl(SharedPrefAccountStore(application, gson, accountMapper))

    @Provides
    @Singleton
    fun provideGroupsRepository(retrofit: Retrofit): GroupsRepository = GroupsRepositoryImpl(retrofit)

    // ServiceModule provides the five below when it comes into the build
    @Provides
    @Singleton
    fun provideStartupRepository(startupService: StartupService): StartupRepository = StartupRepositoryImpl(startupService)

    @Provides
    @Singleton
    fun provideStartupService(retrofit: Retrofit): StartupService = StartupServiceImpl(StartupServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideAccountService(retrofit: Retrofit): AccountService =
        AccountServiceImpl(AccountServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideUploadService(retrofit: Retrofit, mediaUploader: MediaUploader): UploadService =
        UploadServiceImpl(mediaUploader = mediaUploader, uploadServiceRetrofit = UploadServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideMediaUploader(application: Application): MediaUploader = S3MediaUploader(application)

    @Provides
    @Singleton
    fun provideGcmService(retrofit: Retrofit): GcmService = GcmServiceImpl(GcmServiceRetrofit.create(retrofit))

    @Provides
    @Singleton
    fun provideGcmRepository(gcmService: GcmService): GcmRepository = GcmRepositoryImpl(gcmService)

    @Provides
    @Singleton
    fun provideGcmManager(application: Application, gcmRepository: GcmRepository, installation: Installation): GcmManager =
        GcmManager(application, gcmRepository, installation)

    @Provides
    fun providePushNotifier(application: Application, pushDeepLink: PushDeepLink) = PushNotifier(application, pushDeepLink)

    // ServiceModule's, until it comes in
    @Provides
    @Singleton
    fun provideMusicRepository(): MusicRepository = MusicRepositoryImpl()

    @Provides
    fun providePostsService(retrofit: Retrofit): PostsService = retrofit.create(PostsService::class.java)

    @Provides
    @Singleton
    fun provideHashtagsRepository(retrofit: Retrofit): HashtagsRepository = HashtagsRepositoryImpl(retrofit.create(HashtagsService::class.java))

    @Provides
    @Singleton
    fun provideMembersRepository(membersService: MembersService): MembersRepository = MembersRepositoryImpl(membersService)

    @Provides
    fun provideMembersListViewModel(membersRepository: MembersRepository, friendRequests: EventTracker, eventBus: DiscipleEventBus) =
        app.groupmembers3.GroupMembersViewModel(membersRepository, friendRequests, eventBus)

    @Provides
    fun provideMenuViewModel(appRepository: AppRepository, notifications: app.account.AccountNotificationsRepository, inviteTracker: invites.InviteTracker, deepLinkArgumentsFactory: uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory) =
        app.fragment.MenuViewModel(appRepository, notifications, inviteTracker, deepLinkArgumentsFactory)

    @Provides
    fun provideHapticFeedback(haptic: haptics.HapticFeedbackImpl): haptics.HapticFeedback = haptic

    @Provides
    fun provideMembersService(retrofit: Retrofit): MembersService = retrofit.create(MembersService::class.java)

    @Provides
    fun provideAnalyticsRepository(repository: AnalyticsRepositoryImpl): AnalyticsRepository = repository

    // the register screen's
    @Provides
    fun provideToastFactory() = ToastFactory()

    @Provides
    fun provideRegisterViewModel(
        accountRepository: AccountRepository, appRepository: AppRepository, getPaywall: GetPaywall,
        isPremiumApp: IsPremiumApp, restoreOwnedSubscriptions: RestoreOwnedSubscriptions
    ) = RegisterViewModel(accountRepository, appRepository, getPaywall, isPremiumApp, restoreOwnedSubscriptions)

    // the live stream screen's
    @Provides
    fun provideChatViewModel(chatRepository: ChatRepository) = ChatViewModel(chatRepository)

    @Provides
    fun provideGetLiveStreamRequiredSubscription(retrofit: Retrofit, getPaywall: GetPaywall, subscriptionPlanMapper: SubscriptionPlanMapper) =
        GetLiveStreamRequiredSubscription(retrofit, getPaywall, SubscriptionPlanMapper2(subscriptionPlanMapper))

    @Provides
    fun provideLiveStreamViewModel(
        application: Application, appRepository: AppRepository, liveStreamManager: LiveStreamManager,
        chatRepository: ChatRepository, getLiveStreamRequiredSubscription: GetLiveStreamRequiredSubscription,
        broadcastPlayerFactory: BroadcastPlayerFactory, groupsRepository: GroupsRepository,
        playerDimensions: PlayerDimensions, restoreOwnedSubscriptions: RestoreOwnedSubscriptions
    ) = LiveStreamViewModel(
        application, appRepository, liveStreamManager, chatRepository, getLiveStreamRequiredSubscription,
        broadcastPlayerFactory, groupsRepository, playerDimensions, restoreOwnedSubscriptions
    )

    @Provides
    fun provideEmailConfirmationViewModel(accountRepository: AccountRepository, sendEmailConfirmation: SendEmailConfirmationUseCase) =
        EmailConfirmationFragment.EmailConfirmationViewModel(accountRepository, sendEmailConfirmation)

    @Provides
    @Singleton
    fun provideConversationRepository(retrofit: Retrofit): ConversationRepository =
        ConversationRepositoryImpl(retrofit.create(ConversationService::class.java))

    @Provides
    @Singleton
    fun provideFriendAccountRepository(retrofit: Retrofit): FriendAccountRepository =
        FriendAccountRepositoryImpl(retrofit.create(FriendAccountService::class.java))

    @Provides
    @Singleton
    fun provideFriendRequestsRepository(retrofit: Retrofit): EventTracker =
        EventTrackerImpl(retrofit.create(FriendRequestsService::class.java))

    @Provides
    fun provideViewModelMessages(
        conversationRepository: ConversationRepository,
        requestsRepository: EventTracker,
        accountRepository: AccountRepository,
        accountNotificationRepository: AccountNotificationsRepository,
        retrofit: Retrofit,
        deepLinkArgumentsFactory: DeepLinkArgumentsFactory
    ) = ViewModelMessages(conversationRepository, requestsRepository, accountRepository, accountNotificationRepository, retrofit, deepLinkArgumentsFactory)

    @Provides
    @Singleton
    fun providePostsV2Cache() = PostsV2Cache()

    @Provides
    @Singleton
    fun providePostRepository(app: Application, postsService: PostsService, postsV2Cache: PostsV2Cache, getPaywall: GetPaywall): PostRepository {
        val postMapper = PostMapper(SubscriptionPlanMapper2(SubscriptionPlanMapper())) { imageVersions2, size ->
            ImageLoader.createImageVersion(app, imageVersions2, size)
        }
        return PostsRepositoryImpl(postsService, postsV2Cache, getPaywall, postMapper)
    }

    @Provides
    fun provideSubscriptionPlanMapper2(subscriptionPlanMapper: SubscriptionPlanMapper) = SubscriptionPlanMapper2(subscriptionPlanMapper)

    // The posts whose media are being processed, as ServiceModule provides them once it is in the build
    @Provides
    @Singleton
    fun providePostUploadedRepository(messagingService: MessagingService, appRepository: AppRepository): PostUploadedRepository =
        PostUploadedRepositoryImpl(messagingService = messagingService, appRepository = appRepository)

    @Provides
    @Singleton
    fun provideUploadedRepositoryV2(discipleEventBus: DiscipleEventBus, messagingService: MessagingService, appRepository: AppRepository): UploadedRepositoryV2 =
        UploadedRepositoryV2Impl(messagingService = messagingService, appRepository = appRepository, discipleEventBusAdapter = { event -> discipleEventBus.post(event) })

    // The members and hashtags that a text being written names, as ServiceModule provides them once it is in the build
    @Provides
    fun provideMentionsRepository(impl: MentionsRepositoryImpl): MentionsRepository = impl

    @Provides
    fun provideAtMentionWatcherFactory(mentionsRepository: MentionsRepository, appRepository: AppRepository, network: DeviceHelper) =
        AtMentionWatcherFactory(mentionsRepository, appRepository, network)

    @Provides
    fun provideConversationsViewModel(conversationRepository: ConversationRepository) = ConversationsViewModel(conversationRepository)

    @Provides
    fun provideInviteViewModel(app: Application, accountRepository: AccountRepository, inviteTracker: InviteTracker, network: DeviceHelper) =
        InviteViewModel(app, accountRepository, inviteTracker, network)
}
