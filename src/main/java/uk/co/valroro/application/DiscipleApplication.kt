/*
 * Boots the Android application: attachBaseContext hands the application to ContextInstaller, then
 * onCreate builds the theme, runs the base startup, installs the Rx error handler and calls the
 * open init hooks in a fixed order (SDKs, crash reporting, scheduler, logging), each of which a
 * subclass may override. Dependencies come from a lazily looked-up Hilt entry point, which also
 * supplies the WorkManager worker factory.
 */
package uk.co.valroro.application

import android.content.Context
import androidx.work.Configuration
import app.injection.GlobalErrorHandler
import app.injection.SentryConfig
import app.platform.PlatformSetup
import base.BaseApplication
import dagger.hilt.InstallIn
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent
import di.EntryPointLookup
import logging.AppLogger
import logging.DebugLogTree
import reactive.RxErrorHooks
import reporting.CrashReporter
import startup.ContextInstaller
import theme.CustomTheme
import workers.AppWorkerFactory

abstract class DiscipleApplication : BaseApplication(), Configuration.Provider {

    lateinit var customTheme: CustomTheme

    /**
     * Resolved on first access rather than at construction; within onCreate that first access is
     * initScheduler, which runs after super.onCreate().
     */
    val entryPoint: AppEntryPoint by lazy { EntryPointLookup.get(this, AppEntryPoint::class.java) }

    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        ContextInstaller.install(this)
    }

    open fun initLogging() {
        AppLogger.addTree(DebugLogTree())
    }

    open fun initSdks() {
        // The three PlatformSetup calls run in this order, each given this application.
        PlatformSetup.let {
            it.setUp(this)
            it.register(this)
            it.configure(this)
        }
    }

    override fun onCreate() {
        // The theme has to exist before the base class starts up
        customTheme = CustomTheme(this)
        super.onCreate()
        // Installed before any init hook runs, so Rx errors raised during them reach
        // GlobalErrorHandler.
        RxErrorHooks.setErrorHandler(GlobalErrorHandler)
        initSdks()
        initCrashReporting()
        initScheduler()
        initLogging()
    }

    open fun initCrashReporting() {
        CrashReporter.initialize(this)
    }

    open fun initScheduler() {
        this.entryPoint.getSyncComponent().start()
    }

    /**
     * WorkManager builds workers with the factory returned by the entry point's getSettingsStore.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(entryPoint.getSettingsStore()).build()

    /**
     * Concrete subclass of the abstract application; its base class
     * Hilt_DiscipleApplication_EntryPoint is generated by Hilt from this annotation.
     */
    @HiltAndroidApp(DiscipleApplication::class)
    class EntryPoint : Hilt_DiscipleApplication_EntryPoint()

    @dagger.hilt.EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppEntryPoint {
        fun getSyncComponent(): SentryConfig
        fun getSettingsStore(): AppWorkerFactory
    }
}
