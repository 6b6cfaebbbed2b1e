package uk.co.valroro.model

import android.app.Application
import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton

/** What the app keeps on the device about the signed-in member; log-out resets it. */
interface UserState {
    interface Storage {
        fun reset()
    }
}

@Singleton
class UserStateStore @Inject constructor(application: Application) : UserState, UserState.Storage {
    private val preferences = application.getSharedPreferences("user_state", Context.MODE_PRIVATE)

    override fun reset() = preferences.edit().clear().apply()
}
