package app.host

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import either.Either
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/**
 * The message pipe of a screen (also named MessagePipe): what its view model or a
 * post's or comment's action tells the member, which MessagePipeHandlerObserver shows: a message,
 * an error, or that there is no connection. A failure shows its error.
 */
interface CommentHost {
    val message: MutableLiveData<HostMessage>

    sealed class HostMessage {
        object None : HostMessage()
        data class Error(@StringRes val textRes: Int) : HostMessage()
        data class RawError(val error: BasicError) : HostMessage()
        data class Info(val infoMessage: String, val color: MessageColor = MessageColor.REGULAR) : HostMessage()
        object NoInternetConnectionWarning : HostMessage()

        /** The names that the comments and the post's actions give a message and an error. */
        companion object {
            fun Text(text: String): HostMessage = Info(text)

            fun ErrorMessage(error: BasicError): HostMessage = RawError(error)
        }
    }

    enum class MessageColor { GREEN, REGULAR, POST_TINT }

    fun showMessage(text: String) {
        message.value = HostMessage.Info(text)
    }

    fun showError(error: BasicError) {
        message.value = HostMessage.RawError(error)
    }

    fun showError(e: Throwable) = showError(BasicError(e))

    fun onError(e: Throwable) = showError(e)

    /** A message in the colour that [tint] names (the comments' name for String.showMessage). */
    fun showMessage(text: String, tint: Tint) = text.showMessage(MessageColor.valueOf(tint.name))

    /** The comments' names for the message colours. */
    enum class Tint { GREEN, REGULAR, POST_TINT }

    fun String.showMessage(color: MessageColor) {
        message.value = HostMessage.Info(this, color)
    }

    fun showOfflineError() {
        message.value = HostMessage.NoInternetConnectionWarning
    }

    /** Back to no message, so that a new observer is not shown an old one. */
    fun reset() {
        message.value = HostMessage.None
    }

    /** The value goes to [onSuccess]; a failure shows its error. The answer runs a last step either way. */
    fun <T> handleResult(result: Either<BasicError, T>, onSuccess: (T) -> Unit): Completion {
        result.fold(::showError, onSuccess)
        return Completion
    }

    /** A stream's failure, shown as its error. */
    operator fun invoke(e: Throwable) = showError(BasicError(e))

    fun handleError(e: Throwable, onFinally: () -> Unit) {
        showError(BasicError(e))
        onFinally()
    }

    fun <T> processResult(result: Either<BasicError, T>, onSuccess: (T) -> Unit) = handleResult(result, onSuccess)

    fun processError(e: Throwable, onFinally: () -> Unit) = handleError(e, onFinally)

    /** Runs the last step of a handled result. */
    object Completion {
        fun onComplete(block: () -> Unit) = block()
    }
}

/** Hands a call's value to [block]; a failure shows its error through [message]. */
fun <T> onSuccess(result: Either<BasicError, T>, message: MutableLiveData<CommentHost.HostMessage>, block: (T) -> Unit) =
    result.fold({ message.value = CommentHost.HostMessage.ErrorMessage(it) }, block)

/** Shows a call's failure through [message]. */
fun onError(message: MutableLiveData<CommentHost.HostMessage>, e: Throwable) {
    message.value = CommentHost.HostMessage.ErrorMessage(BasicError(e))
}
