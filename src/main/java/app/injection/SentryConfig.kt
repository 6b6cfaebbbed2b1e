/*
 * Starts Sentry error reporting off the main thread, and only when the app registration's Sentry
 * settings mark it enabled. start() runs initSentry on the io scheduler; on success the
 * subscription disposes itself, and on failure the error is only logged.
 */
package app.injection

import android.app.Application
import android.util.Log
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.service.config.dto.SentryDto
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class SentryConfig @Inject constructor(
        private val application: Application,
        private val appRepository: AppRepository) {

    companion object {
        private const val TAG = "SentryConfig"
    }

    private var sentrySubscription: Disposable = Disposables.disposed()

    fun start() {
        sentrySubscription = Completable
                .fromAction { initSentry() }
                .subscribeOn(Schedulers.io())
                .subscribe({ disposeSentry() }, { logInitError(it) })
    }

    private fun disposeSentry() = sentrySubscription.dispose()

    private fun logInitError(error: Throwable?) =
            Log.e(TAG, "Can not init SentryConfig", error)

    private fun initSentry() {
        // Runs on the io thread; a null sentry() result or a false enabled flag leaves Sentry
        // uninitialised without any log.
        val sentrySettings = appRepository.appRegistration().sentry()
        if (sentrySettings?.enabled == true) {
            SentryAndroid.init(application) {
                configureSentry(sentrySettings, it)
            }
        }
    }

    private fun configureSentry(
            sentrySettings: SentryDto,
            options: SentryAndroidOptions) {
        options.apply {
            release = "3.67"
            // The trace sample rate comes from the registration settings, not from the build.
            tracesSampleRate = sentrySettings.tracesSampleRate
            // Tags every event with the package name so reports from different application ids can
            // be told apart.
            setTag("disciple.application_id", application.packageName)
        }
    }
}
