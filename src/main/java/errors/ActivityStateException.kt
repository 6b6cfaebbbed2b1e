package errors

/** A lifecycle call that came while the activity was in a state that does not allow it. */
class ActivityStateException(message: String? = null) : IllegalStateException(message)
