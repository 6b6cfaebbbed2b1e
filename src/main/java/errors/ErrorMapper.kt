package errors

import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** A failure as the app shows it: the server's code and message where it answered, else the cause's. */
object ErrorMapper {
    fun map(error: Throwable): BasicError = BasicError(error)
}
