package app.platform

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import org.joda.time.DateTimeZone
import java.util.TimeZone

/**
 * Sets up the libraries that the app runs on, once, from the application's onCreate.
 */
object PlatformSetup {

    /** Rx work posted to the main thread skips the vsync barrier, as a Handler's async messages do. */
    fun setUp(application: Application) {
        io.reactivex.rxjava3.android.plugins.RxAndroidPlugins.setInitMainThreadSchedulerHandler {
            io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.from(Looper.getMainLooper(), true)
        }
        io.reactivex.android.plugins.RxAndroidPlugins.setInitMainThreadSchedulerHandler {
            io.reactivex.android.schedulers.AndroidSchedulers.from(Looper.getMainLooper(), true)
        }
    }

    /** Dates of posts, events and messages are shown in the device's time zone. */
    fun register(application: Application) {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()))
    }

    /** Vector drawables may be used wherever the compat views take a drawable. */
    fun configure(application: Application) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
}
