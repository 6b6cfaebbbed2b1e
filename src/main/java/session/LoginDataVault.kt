/*
 * Persists a Session's two strings in this app's private SharedPreferences file. load rebuilds the
 * Session from the file, store writes both strings in one edit, and clear empties the file.
 */
package session

import android.app.Application
import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

/** Keeps the [Session] across starts of the app. */
@Singleton
class LoginDataVault @Inject constructor(application: Application) {

    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): Session? {
        val secretId = preferences.getString(KEY_SECRET_ID, null)
        val secret = preferences.getString(KEY_SECRET, null)
        // If either key is missing, the result is null, the same as having no stored session.
        return if (secretId != null && secret != null) Session(secretId, secret) else null
    }

    fun store(session: Session) {
        // Both keys go into a single edit. apply writes to disk asynchronously, while in-memory
        // reads see the change at once.
        preferences.edit().putString(KEY_SECRET_ID, session.secretId).putString(KEY_SECRET, session.secret).apply()
    }

    fun clear() {
        // Removes every key in this preferences file, not just the two session keys.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFERENCES = "login"
        const val KEY_SECRET_ID = "secret_id"
        const val KEY_SECRET = "secret"
    }
}
