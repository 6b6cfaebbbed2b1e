package app.livedata

import androidx.lifecycle.MutableLiveData

/** A live value that starts at [value]. */
fun <T> mutableLiveDataOf(value: T) = MutableLiveData(value)
