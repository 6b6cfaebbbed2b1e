/*
 * Takes the application as Robolectric creates it and checks its startup wiring: the theme, the
 * RxJava error handler, a DebugLogTree planted in Timber, the WorkManager configuration with its
 * worker factory, and Sentry staying disabled.
 */
package uk.co.valroro.application

import androidx.work.WorkManager
import io.sentry.Sentry
import logging.DebugLogTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber
import uk.co.valroro.lippert.R
import workers.AppWorkerFactory

@RunWith(RobolectricTestRunner::class)
class DiscipleApplicationTest {

    @Test
    fun applicationStartsAsHiltBuildsIt() {
        // The test runner has already created the app, so it is cast rather than built.
        val app = RuntimeEnvironment.getApplication() as DiscipleApplication
        assertTrue(app is DiscipleApplication.EntryPoint)

        assertEquals(R.style.AppTheme, app.customTheme.themeResId)
        assertNotNull(io.reactivex.plugins.RxJavaPlugins.getErrorHandler())
        assertTrue(Timber.forest().any { it is DebugLogTree })

        // WorkManager starts on demand from the app's configuration, with the injected factory
        val factory = app.entryPoint.getSettingsStore()
        assertTrue(factory is AppWorkerFactory)
        assertSame(factory, app.workManagerConfiguration.workerFactory)
        assertNotNull(WorkManager.getInstance(app))

        // the sync component started: Sentry stays off, as the shipped registration says
        ShadowLooper.idleMainLooper()
        assertFalse(Sentry.isEnabled())
    }
}
