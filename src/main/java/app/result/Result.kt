package app.result

import either.Either
import either.fromRight
import either.getOrThrow as orThrow
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** The search's name for an answer that is an error or a value. */
typealias Result<T> = Either<BasicError, T>

fun <T> Result<T>.getOrNull(): T? = fromRight()

fun <T> Result<T>.getOrThrow(): T = orThrow()
