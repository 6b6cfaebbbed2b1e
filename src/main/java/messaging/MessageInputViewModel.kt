package messaging

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The message entry bar's state: the hint that locks it (null leaves it open), whether a message
 * is being sent, and when one was sent. Sending hands the text to [onSend], which calls
 * [clearInput] once it is done.
 */
class MessageInputViewModel(private val onSend: (MessageInputViewModel, String) -> Unit) {
    private val sending = MutableLiveData(false)
    private val hint = MutableLiveData<String?>()
    private val messageSent = PublishSubject.create<Unit>()

    fun sending(): LiveData<Boolean> = sending

    fun hint(): LiveData<String?> = hint

    fun messageSent(): Observable<Unit> = messageSent

    fun sendMessage(input: String) {
        sending.value = true
        onSend(this, input)
    }

    fun clearInput() {
        sending.value = false
        messageSent.onNext(Unit)
    }

    fun setMessage(message: String?) {
        hint.value = message
    }
}
