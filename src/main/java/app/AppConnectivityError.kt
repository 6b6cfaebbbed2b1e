package app

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import javax.inject.Singleton

/** The calls to the backend that failed for want of a connection, for the screen to show. */
@Singleton
class AppConnectivityError @Inject constructor() {
    private val errors = MutableLiveData<Throwable>()

    fun errors(): LiveData<Throwable> = errors

    fun report(error: Throwable) = errors.postValue(error)
}
