package uk.co.valroro.lib.androidx.lifecycle

/** A value to act on once (events.Event): consume() gives it the first time and null after. */
typealias SingleUseEvent<T> = events.Event<T>
