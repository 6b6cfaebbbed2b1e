package app.ext

import androidx.lifecycle.MutableLiveData

/** A MutableLiveData that holds [value] from the start. */
fun <T> liveDataOf(value: T) = MutableLiveData(value)
