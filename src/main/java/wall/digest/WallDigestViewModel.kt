package wall.digest

import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable

/**
 * Holds the digest card's enabled state in LiveData and forwards user actions to an optional
 * listener; with a null listener, optOut, ignore and disable do nothing.
 */
class WallDigestViewModel(
        override val id: String = "WALL_EMAIIL_DIGEST",
        val listener: WallDigestListener? = null
): Identifiable {
    val enabledLiveData = MutableLiveData<Boolean>()

    val isEnabled: Boolean
        get() = enabledLiveData.value == true

    fun optOut() {
        listener?.onDisable(this)
    }

    fun ignore() {
        listener?.onIgnore(this)
    }

    fun disable() {
        listener?.onOptOut(this)
    }

    fun enable() {
        // postValue may be called from any thread, and observers get the value later on the main
        // thread.
        enabledLiveData.postValue(true)
    }
}
