package di

import android.content.Context
import dagger.hilt.EntryPoints

/**
 * Finds an entry point of the singleton component from any context of the app.
 */
object EntryPointLookup {
    @JvmStatic
    fun <T : Any> get(context: Context, entryPoint: Class<T>): T =
        EntryPoints.get(context.applicationContext, entryPoint)
}
