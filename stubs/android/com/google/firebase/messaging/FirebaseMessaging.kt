// Stand-in for Firebase Cloud Messaging (Google's Maven, which this machine can't reach, serves the
// real one): it issues this installation's registration token, kept until the app's data is
// cleared, and delivers no messages.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    fun getToken(): Task<String> = try {
        val preferences = FirebaseApp.getInstance().applicationContext
            .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
        val token = preferences.getString(KEY_TOKEN, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
        Task.forResult(token)
    } catch (e: IllegalStateException) {
        Task.forException(e)
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
