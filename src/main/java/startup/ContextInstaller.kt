package startup

import android.app.Application

/**
 * Installs what the application needs on its base context before anything else runs. On API 21 and
 * up, which the app's minimum (24) covers, the runtime itself loads every dex file of the package,
 * so nothing is left to load here.
 */
object ContextInstaller {
    @Suppress("UNUSED_PARAMETER")
    fun install(application: Application) = Unit
}
