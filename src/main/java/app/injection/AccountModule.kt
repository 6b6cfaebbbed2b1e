/*
 * Hilt module in the singleton component whose provider methods build the account store, groups
 * and push pieces, archive and event repositories, and many screens' view models from what the
 * graph already holds. Methods marked @Singleton give one instance shared by the whole
 * application; the rest build a new object at each injection. Several classes are named by their
 * full package because same-named classes from other packages are also used or provided here, such
 * as the two GroupMembersViewModel types and the separate FriendProfileViewModel classes.
 */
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

    /**
     * The shared-preferences store is reached only through the proxy that wraps it. Because this
     * is a singleton, every user of AccountStoreProxy sees the same instance.
     */
    @Provides
    @Singleton
    fun provideAccountStore(application: Application, gson: Gson, accountMapper: AccountMapper): AccountStoreProxy =
        AccountStoreProxyImpl(SharedPrefAccountStore(application, gson, accountMapper))

    /**
     * One groups repository, built on the graph's Retrofit, goes to every provider here that asks
     * for GroupsRepository.
     */
    @Provides
    @Singleton
    fun provideGroupsRepository(retrofit: Retrofit): GroupsRepository = GroupsRepositoryImpl(retrofit)

    /**
     * One GcmManager for the app, built with the Installation and GCM repository from the graph.
     */
    @Provides
    @Singleton
    fun provideGcmManager(application: Application, gcmRepository: GcmRepository, installation: Installation): GcmManager =
        GcmManager(application, gcmRepository, installation)

    /**
     * Not scoped, so each injection gets a new PushNotifier.
     */
    @Provides
    fun providePushNotifier(application: Application, pushDeepLink: PushDeepLink) = PushNotifier(application, pushDeepLink)

    /**
     * The members list of app.groupmembers3 is named in full because the group information
     * provider below returns the distinct app.groupmembers class of the same name. The
     * EventTracker fills its friend requests argument.
     */
    @Provides
    fun provideMembersListViewModel(membersRepository: MembersRepository, friendRequests: EventTracker, eventBus: DiscipleEventBus) =
        app.groupmembers3.GroupMembersViewModel(membersRepository, friendRequests, eventBus)

    /** A group's information: the group, its admins and members, joining and leaving it. */
    @Provides
    fun provideGroupInfoViewModel(membersRepository: MembersRepository, groupsRepository: GroupsRepository, postTracker: tracking.PostTracker, eventBus: DiscipleEventBus) =
        app.groupmembers.GroupMembersViewModel(membersRepository, groupsRepository, postTracker, eventBus)

    /** The search: the members, hashtags and archive's items that a query finds, the groups to explore, the followed hashtags. */
    @Provides
    fun provideSearchViewModel(
        application: Application, hashtagsRepository: hashtags.HashtagsRepository, groupsRepository: GroupsRepository,
        conversationRepository: ConversationRepository, retrofit: Retrofit, archiveItemMapper: archive.ArchiveItemMapper, getPaywall: GetPaywall
    ) = app.search.SearchViewModel(application, hashtagsRepository, groupsRepository, conversationRepository, archive.ArchiveSearchRepository(retrofit, archiveItemMapper, getPaywall))

    /** The members directory: its pages of members under the filters, and a message to one of them. */
    @Provides
    fun provideMembersDirectoryViewModel(
        membersRepository: MembersRepository, filtersDataSource: memberfilters.FiltersDataSource, conversationRepository: ConversationRepository,
        itemFactory: members.directory.DirectoryItem.Factory, paramFactory: filters.MembersSearchParamFactory
    ) = members.directory.MembersDirectoryVM(membersRepository, filtersDataSource, conversationRepository, itemFactory, paramFactory)

    /**
     * Unscoped, so each injection gets a new MenuViewModel with the notifications repository,
     * invite tracker and deep link factory.
     */
    @Provides
    fun provideMenuViewModel(appRepository: AppRepository, notifications: app.account.AccountNotificationsRepository, inviteTracker: invites.InviteTracker, deepLinkArgumentsFactory: uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory) =
        app.fragment.MenuViewModel(appRepository, notifications, inviteTracker, deepLinkArgumentsFactory)

    // the register screen's
    @Provides
    fun provideToastFactory() = ToastFactory()

    /**
     * The RestoreOwnedSubscriptions here is the same binding that the live stream provider takes,
     * and GetPaywall is shared with several other providers in this module.
     */
    @Provides
    fun provideRegisterViewModel(
        accountRepository: AccountRepository, appRepository: AppRepository, getPaywall: GetPaywall,
        isPremiumApp: IsPremiumApp, restoreOwnedSubscriptions: RestoreOwnedSubscriptions
    ) = RegisterViewModel(accountRepository, appRepository, getPaywall, isPremiumApp, restoreOwnedSubscriptions)

    // the immersive wall's
    @Provides
    fun provideImmersiveItemsBuilder(application: Application, subscriptionRepository: app.subscription.SubscriptionRepository) =
        app.wall.immersive.ImmersiveItemsBuilder(application, subscriptionRepository)

    /**
     * The immersive wall takes PostsFeature, not PostRepository, together with the items builder
     * from the provider above, which is built anew for each injection.
     */
    @Provides
    fun provideWallPagerImmersiveViewModel(
        application: Application, accountRepository: AccountRepository, hashtagsRepository: HashtagsRepository,
        postsRepository: app.posts.PostsFeature, groupsRepository: GroupsRepository, itemsBuilder: app.wall.immersive.ImmersiveItemsBuilder
    ) = app.wall.WallPagerImmersiveViewModel(application, accountRepository, hashtagsRepository, postsRepository, groupsRepository, itemsBuilder)

    // a member's friends and followings
    @Provides
    fun provideFriendProfileViewModel(
        friendsAndFollowingsRepository: friendsandfollowings.FriendsAndFollowingsRepository,
        friendRequestsRepository: app.friendrequests.FriendRequestsRepository, accountRepository: AccountRepository
    ) = app.friend.FriendProfileViewModel(friendsAndFollowingsRepository, friendRequestsRepository, accountRepository)

    // an article's likes
    @Provides
    fun provideArticleLikesViewModel(articleRepository: article.ArticleRepository) = app.article.ArticleLikesViewModel(articleRepository)

    // an album's tracks
    @Provides
    fun provideMusicAlbumViewModel(musicRepository: MusicRepository) = app.musictrack.MusicAlbumViewModel(musicRepository)

    // the archive's
    @Provides
    @Singleton
    fun provideArchiveItemMapper(subscriptionPlanMapper2: SubscriptionPlanMapper2) =
        archive.ArchiveItemMapper(archive.ArchiveMetadataMapper(archive.ArchiveImageMapper()), archive.ArchiveImageMapper(), subscriptionPlanMapper2)

    /**
     * One archive repository for the app. It shares the singleton ArchiveItemMapper with the
     * search's archive search repository, which the search provider builds separately at each
     * injection.
     */
    @Provides
    @Singleton
    fun provideArchiveRepository(application: Application, retrofit: Retrofit, archiveItemMapper: archive.ArchiveItemMapper, getPaywall: GetPaywall) =
        archive.ArchiveRepository(application, retrofit, archiveItemMapper, getPaywall)

    /**
     * A new RedirectHeadRequest per injection, built on the login data vault; the archive
     * downloader below takes one.
     */
    @Provides
    fun provideRedirectHeadRequest(loginDataVault: session.LoginDataVault) = app.network.RedirectHeadRequest(loginDataVault)

    /**
     * Built once for the app, so it only ever gets the first RedirectHeadRequest made for it,
     * along with the graph's GsonBuilder and Retrofit.
     */
    @Provides
    @Singleton
    fun provideArchiveItemDownloader(
        application: Application, accountRepository: AccountRepository, redirectHeadRequest: app.network.RedirectHeadRequest,
        gsonBuilder: com.google.gson.GsonBuilder, retrofit: Retrofit
    ) = uk.co.valroro.feature.archive.data.ArchiveItemDownloader(application, accountRepository, redirectHeadRequest, gsonBuilder, retrofit)

    /**
     * Each archive view model gets the app's single archive repository and downloader.
     */
    @Provides
    fun provideArchiveViewModel(
        application: Application, archiveRepository: archive.ArchiveRepository,
        archiveItemDownloader: uk.co.valroro.feature.archive.data.ArchiveItemDownloader, mediaType: tracking.MediaType
    ) = app.content.ArchiveViewModel(application, archiveRepository, archiveItemDownloader, mediaType)

    // the GIF search's
    @Provides
    fun provideGifSearchViewModel(giphyRepository: giphy.GiphyRepository) = app.giphy.GifSearchViewModel(giphyRepository)

    // the comment composer's
    @Provides
    fun provideCommentComposerViewModel(
        application: Application, stickersRepository: stickers.StickersRepository, commentsRepository: app.comments.repository.CommentsRepositoryV2,
        accountRepository: AccountRepository, previewCardRepository: uk.co.valroro.disciple.core.repository.precard.PreviewCardRepository,
        discipleEventBus: DiscipleEventBus, postsCache: postscache.PostsV2Cache, subscriptionViewModel: subscription.SubscriptionViewModel
    ) = app.comments.CommentComposerViewModel(application, stickersRepository, commentsRepository, accountRepository, previewCardRepository, discipleEventBus, postsCache, subscriptionViewModel)

    // the live stream screen's
    @Provides
    fun provideChatViewModel(chatRepository: ChatRepository) = ChatViewModel(chatRepository)

    /**
     * Builds its own SubscriptionPlanMapper2 around the mapper instead of taking the one that
     * provideSubscriptionPlanMapper2 supplies.
     */
    @Provides
    fun provideGetLiveStreamRequiredSubscription(retrofit: Retrofit, getPaywall: GetPaywall, subscriptionPlanMapper: SubscriptionPlanMapper) =
        GetLiveStreamRequiredSubscription(retrofit, getPaywall, SubscriptionPlanMapper2(subscriptionPlanMapper))

    /**
     * All nine arguments come from the graph, including the subscription check just above, which
     * is built anew for each view model.
     */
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

    /**
     * The view model class is nested inside the fragment's class and is built with the
     * send-confirmation use case.
     */
    @Provides
    fun provideEmailConfirmationViewModel(accountRepository: AccountRepository, sendEmailConfirmation: SendEmailConfirmationUseCase) =
        EmailConfirmationFragment.EmailConfirmationViewModel(accountRepository, sendEmailConfirmation)

    /**
     * The messages view model takes the EventTracker as its requests repository, alongside
     * conversations, the account, its notifications, Retrofit and the deep link factory.
     */
    @Provides
    fun provideViewModelMessages(
        conversationRepository: ConversationRepository,
        requestsRepository: EventTracker,
        accountRepository: AccountRepository,
        accountNotificationRepository: AccountNotificationsRepository,
        retrofit: Retrofit,
        deepLinkArgumentsFactory: DeepLinkArgumentsFactory
    ) = ViewModelMessages(conversationRepository, requestsRepository, accountRepository, accountNotificationRepository, retrofit, deepLinkArgumentsFactory)

    /**
     * Unscoped, so each injection wraps the mapper in a new SubscriptionPlanMapper2. The archive
     * item mapper and the event repository take theirs from here.
     */
    @Provides
    fun provideSubscriptionPlanMapper2(subscriptionPlanMapper: SubscriptionPlanMapper) = SubscriptionPlanMapper2(subscriptionPlanMapper)

    /**
     * The mention watcher factory gets the device helper as its network argument.
     */
    @Provides
    fun provideAtMentionWatcherFactory(mentionsRepository: MentionsRepository, appRepository: AppRepository, network: DeviceHelper) =
        AtMentionWatcherFactory(mentionsRepository, appRepository, network)

    // the events screens'
    @Provides
    fun provideEventRepository(retrofit: Retrofit, subscriptionPlanMapper2: SubscriptionPlanMapper2, getPaywall: GetPaywall) =
        app.event.EventRepository(
            retrofit,
            app.event.EventMapper(
                uk.co.valroro.disciple.core.service.common.CommonImageVersionsMapper(),
                app.event.EventButtonMapper(subscriptionPlanMapper2),
                uk.co.valroro.disciple.core.service.events.dto.TimeZoneDto.Mapper()
            ),
            app.account.mapper.AccountMapper,
            getPaywall
        )

    /**
     * The clock is taken from the graph, so the factory's current time is whatever that binding
     * supplies.
     */
    @Provides
    fun provideEventTimeFactory(application: Application, clock: app.events.Clock) = app.events.EventTimeFactory(application, clock)

    /**
     * The event repository comes from provideEventRepository above. That provider is unscoped, so
     * each pager view model gets a new repository with its own mappers.
     */
    @Provides
    fun provideEventsPagerViewModel(eventRepository: app.event.EventRepository) = app.events.EventsPagerViewModel(eventRepository)

    // the settings screen's
    @Provides
    fun provideUserSettingsViewModel(application: Application, accountRepository: AccountRepository, appRepository: AppRepository, getPaywall: GetPaywall) =
        app.settings.UserSettingsViewModel(
            application, accountRepository, appRepository, getPaywall, app.settings.UserSettingsViewModel.SubscriptionTextFormatter(application)
        )

    /**
     * The settings view model of app.changename, separate from app.settings.UserSettingsViewModel
     * above.
     */
    @Provides
    fun provideSettingsViewModel(settingsRepository: settings.SettingsRepository, accountRepository: AccountRepository) =
        app.changename.SettingsViewModel(settingsRepository, accountRepository)

    /**
     * A new conversations view model at each injection, over the graph's conversation repository.
     */
    @Provides
    fun provideConversationsViewModel(conversationRepository: ConversationRepository) = ConversationsViewModel(conversationRepository)

    /**
     * Takes the Application and the device helper as its network argument, as the mention watcher
     * factory does.
     */
    @Provides
    fun provideInviteViewModel(app: Application, accountRepository: AccountRepository, inviteTracker: InviteTracker, network: DeviceHelper) =
        InviteViewModel(app, accountRepository, inviteTracker, network)
}
