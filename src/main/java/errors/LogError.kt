package errors

import kotlin.reflect.KClass

/** Logs [error] under this class's name. */
fun KClass<*>.logError(error: Throwable) = logging.logError(this, error, error.message.orEmpty())
