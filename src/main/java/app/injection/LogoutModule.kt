/*
 * Builds log-out as a chain of three providers. The eight stores and managers go into a
 * LogoutAction. That action, the account repository and Installation go into an AppDataClearer.
 * The billing interface LogOutAction is then answered by a LogoutHandler around that clearer. None
 * of the providers is scoped, so each injection of LogOutAction builds a new chain, while any
 * singletons passed into it are shared.
 */
package app.injection

import android.app.Application
import app.account.AccountNotificationsRepository
import app.account.AccountNotificationsRepositoryImpl
import app.account.AccountRepository
import app.gcm.GcmManager
import app.livestream2.LiveStreamManager
import app.paywall.LogoutHandler
import app.storage.LocalDataStorage
import pubnub.PubNubRepository
import pubnub.PubNubRepositoryImpl
import pubnub.PubNubService
import retrofit2.Retrofit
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
 * and the notifications.
 */
@Module
@InstallIn(SingletonComponent::class)
class LogoutModule {

    /**
     * Passes its arguments on positionally, in the constructor's order; a new object is made on
     * each request.
     */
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

    /**
     * Installation is a singleton, so the clearer sees the same stored app id and push
     * registration id as the rest of the app.
     */
    @Provides
    fun provideAppDataClearer(logoutAction: LogoutAction, accountRepository: AccountRepository, installation: Installation) =
        AppDataClearer(logoutAction, accountRepository, installation)

    /**
     * Code asking for billing's LogOutAction gets this handler; LogoutAction, whose name differs
     * only in case, is a separate type.
     */
    @Provides
    fun provideLogOutAction(appDataClearer: AppDataClearer): LogOutAction = LogoutHandler(appDataClearer)
}
