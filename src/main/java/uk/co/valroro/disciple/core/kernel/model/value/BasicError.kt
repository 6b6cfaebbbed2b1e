package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.JsonParser
import retrofit2.HttpException

/**
 * An error to show: the HTTP status (0 when there is none) and the message, the server's own where
 * it gave one ({"error": "..."}).
 */
open class BasicError(val errorCode: Int = 0, val errorMessage: String = "", val exception: Throwable? = null) {
    constructor(error: Throwable) : this((error as? HttpException)?.code() ?: 0, serverMessage(error) ?: error.message.orEmpty(), error)

    private companion object {
        fun serverMessage(error: Throwable): String? = (error as? HttpException)?.response()?.errorBody()?.let { body ->
            runCatching { JsonParser.parseString(body.string()).asJsonObject.get("error").asString }.getOrNull()
        }
    }

    override fun toString() = "BasicError($errorCode, $errorMessage)"
}
