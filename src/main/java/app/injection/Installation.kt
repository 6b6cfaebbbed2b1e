package app.injection

import android.app.Application
import android.content.Context
import app.gcm.GcmManager
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * This installation of the app: its own id, made once and kept, and the push registration id that
 * GcmManager saved for it, which log-out unregisters.
 */
@Singleton
class Installation @Inject constructor(private val application: Application) {
    private val preferences = application.getSharedPreferences("installation", Context.MODE_PRIVATE)

    fun getAppId(): String =
        preferences.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_ID, it).apply()
        }

    fun registerId(): String = GcmManager.getPreferences(application).getString("fcm_registration_id", "").orEmpty()

    private companion object {
        const val KEY_ID = "id"
    }
}
