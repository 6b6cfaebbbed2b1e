package app.messages

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Carries the messages that a screen shows its user (MessagePipeHandlerObserver shows them). */
open class MessagePipe {

    sealed class Message {
        object None : Message()
        data class Error(@StringRes val textRes: Int) : Message()
        data class RawError(val error: BasicError) : Message()
        data class Info(val infoMessage: String, val color: MessageColor = MessageColor.REGULAR) : Message()
        object NoInternetConnectionWarning : Message()
    }

    enum class MessageColor { GREEN, REGULAR, POST_TINT }

    val message = MutableLiveData<Message>(Message.None)

    /** Back to no message, so that a new observer is not shown an old one. */
    fun reset() {
        message.value = Message.None
    }
}
