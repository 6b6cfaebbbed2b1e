package app.injection

import android.app.Application
import app.account.AccountNotificationsRepository
import app.account.AccountNotificationsRepositoryImpl
import app.account.AccountRepository
import app.gcm.GcmManager
import app.livestream2.LiveStreamManager
import app.paywall.LogoutHandler
import app.storage.LocalDataStorage
import billing.LogOutAction
import com.google.gson.Gson
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import groups.GroupsRepository
import java.util.UUID
import javax.inject.Singleton
import messagingbackend.MessagingServiceImpl
import messagingbackend.PubNubClientFactory
import messagingservice.MessagingService
import session.LoginDataVault
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.model.UserState

/**
 * Log-out and what it clears: the member's stores, the push registration, the live stream's state
 * and the notifications; with the realtime messaging that the last two listen on. ServiceModule's
 * messaging bindings take the place of these when it comes in.
 */
@Module
@InstallIn(SingletonComponent::class)
class LogoutModule {

    @Provides
    @Singleton
    fun provideMessagingService(app: Application, gson: Gson, appRepository: AppRepository, accountRepository: AccountRepository): MessagingService =
        MessagingServiceImpl(app, gson, PubNubClientFactory {
            // the member's id, or a random one, identifies this client; the keys come with the
            // configuration (PubNubRepository's publish key comes with ServiceModule)
            val uuid = accountRepository.getCurrentAccount()?.id ?: UUID.randomUUID().toString()
            PubNub(
                PNConfiguration(UserId(uuid))
                    .setSubscribeKey(appRepository.appPubNub().pubnub?.subscribeKey ?: "")
                    .setPresenceTimeout(20)
            )
        })

    @Provides
    @Singleton
    fun provideAccountNotificationsRepository(repository: AccountNotificationsRepositoryImpl): AccountNotificationsRepository = repository

    @Provides
    fun provideLogoutAction(
        localDataStorage: LocalDataStorage,
        gcmManager: GcmManager,
        accountRepository: AccountRepository,
        groupsRepository: GroupsRepository,
        liveStreamManager: LiveStreamManager,
        accountNotificationsRepository: AccountNotificationsRepository,
        loginDataVault: LoginDataVault,
        userStateStorage: UserState.Storage
    ) = LogoutAction(
        localDataStorage, gcmManager, accountRepository, groupsRepository, liveStreamManager,
        accountNotificationsRepository, loginDataVault, userStateStorage
    )

    @Provides
    fun provideAppDataClearer(logoutAction: LogoutAction, accountRepository: AccountRepository, installation: Installation) =
        AppDataClearer(logoutAction, accountRepository, installation)

    @Provides
    fun provideLogOutAction(appDataClearer: AppDataClearer): LogOutAction = LogoutHandler(appDataClearer)
}
