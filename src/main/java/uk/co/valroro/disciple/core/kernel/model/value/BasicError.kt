package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.HttpException

/**
 * An error to show: the HTTP status (0 when there is none) and the message, the server's own where
 * it gave one ({"error": "...", "errors": {"<field>": "<code>"}}).
 */
open class BasicError(
    val errorCode: Int = 0,
    val errorMessage: String = "",
    val exception: Throwable? = null,
    private val fieldErrors: Map<String, String> = emptyMap()
) {
    constructor(error: Throwable) : this(error, serverAnswer(error))

    /** An error that the app itself tells, by its message. */
    constructor(message: String) : this(errorMessage = message)

    private constructor(error: Throwable, answer: JsonObject?) : this(
        (error as? HttpException)?.code() ?: 0,
        message(answer) ?: error.message.orEmpty(),
        error,
        fieldErrors(answer)
    )

    /** The server's code for what was wrong with one field ("taken", "too_short"), if it gave one. */
    fun getError(field: String): String? = fieldErrors[field]

    private companion object {
        fun serverAnswer(error: Throwable): JsonObject? = (error as? HttpException)?.response()?.errorBody()?.let { body ->
            runCatching { JsonParser.parseString(body.string()).asJsonObject }.getOrNull()
        }

        fun message(answer: JsonObject?): String? = runCatching { answer?.get("error")?.asString }.getOrNull()

        fun fieldErrors(answer: JsonObject?): Map<String, String> =
            runCatching { answer?.getAsJsonObject("errors")?.entrySet()?.associate { it.key to it.value.asString } }.getOrNull().orEmpty()
    }

    override fun toString() = "BasicError($errorCode, $errorMessage)"
}
