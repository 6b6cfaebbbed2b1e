package session

/**
 * Callbacks for the session lifecycle: start with user and token, token refresh, clearing, and
 * ending.
 */
interface SessionListener {
    fun onSessionStarted(userId: String, token: String)
    fun onTokenRefreshed(token: String)
    fun onSessionCleared()
    fun endSession()
}
