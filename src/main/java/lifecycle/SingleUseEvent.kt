/*
 * Lets this package refer to the library's SingleUseEvent directly.
 */
package lifecycle

typealias SingleUseEvent<T> = uk.co.valroro.lib.androidx.lifecycle.SingleUseEvent<T>
