package livedata

/** The composer's import of app.livedata's function. */
fun <T> mutableLiveDataOf(value: T) = app.livedata.mutableLiveDataOf(value)
