package app.storage

import android.app.Application
import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

/** Small data that the app keeps on the device. */
@Singleton
class LocalDataStorage @Inject constructor(private val application: Application) {

    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** When this installation of the app was last updated, in milliseconds. */
    fun lastUpdateTime(): Long =
        application.packageManager.getPackageInfo(application.packageName, 0).lastUpdateTime

    fun setLastPostedWall(wallId: String?) {
        preferences.edit().putString(KEY_LAST_POSTED_WALL, wallId).apply()
    }

    /** The wall (group key) that the member last posted to, which the broadcast offers first. */
    fun getSavedGroupKey(): String? = preferences.getString(KEY_LAST_POSTED_WALL, null)

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFERENCES = "local_data"
        const val KEY_LAST_POSTED_WALL = "last_posted_wall"
    }
}
