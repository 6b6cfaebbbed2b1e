package auth

import com.google.gson.annotations.SerializedName

/** The backend's answer to a log-in: the new session's credentials. */
class LoginResponse(@SerializedName("session") val dto: SessionDto) {
    class SessionDto(val secretId: String, val secret: String)
}
