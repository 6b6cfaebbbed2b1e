package state

/** Whether a list is loading (its spinner shows and it takes no touches) or not. */
enum class LoadingState { NONE, LOADING }
