package app.injection

import accountbackend.AccountServiceImpl
import app.gcm.GcmManager
import app.gcm.PushDeepLink
import app.gcm.PushNotifier
import gcmbackend.GcmServiceImpl
import android.app.Application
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
import uk.co.valroro.disciple.core.service.config.dto.VersionCode
import uk.co.valroro.disciple.core.service.config.dto.VersionName
import upload.UploadService
import app.account.AccountRepository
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

    // VersionModule's, until it comes in with the billing and music repositories that it also binds
    @VersionName
    @Provides
    @Singleton
    fun versionName(): String = "3.67"

    @VersionCode
    @Provides
    @Singleton
    fun versionCode(): Int = 26497

    @Provides
    fun provideEmailConfirmationViewModel(accountRepository: AccountRepository, sendEmailConfirmation: SendEmailConfirmationUseCase) =
        EmailConfirmationFragment.EmailConfirmationViewModel(accountRepository, sendEmailConfirmation)
}
