/*
 * Persists the intro mute flag in SharedPreferences. isMuted returns false until setMuted has
 * stored a value.
 */
package onboarding

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel

class IntroViewModel(application: Application) : ViewModel() {
    private val prefs = application.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun setMuted(isMuted: Boolean) {
        // apply saves to disk asynchronously, but later isMuted calls already see the new value.
        prefs.edit().putBoolean(KEY_IS_MUTED, isMuted).apply()
    }

    fun isMuted(): Boolean {
        return prefs.getBoolean(KEY_IS_MUTED, false)
    }

    companion object {
        private const val KEY_IS_MUTED: String = "intro_muted"
    }
}
