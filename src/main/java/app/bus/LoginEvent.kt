package app.bus

/** A member signed in (again): what was loaded for no one or someone else loads again. */
object LoginEvent
