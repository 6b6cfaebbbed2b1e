package app.host

import androidx.lifecycle.MutableLiveData
import either.Either
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/**
 * What a post's or comment's action tells the screen that hosts it: a message, or an error. The
 * action hands its result here; a failure shows its error.
 */
interface CommentHost {
    val message: MutableLiveData<HostMessage>

    sealed class HostMessage {
        data class Text(val text: String) : HostMessage()
        data class ErrorMessage(val error: BasicError) : HostMessage()
    }

    fun showMessage(text: String) {
        message.value = HostMessage.Text(text)
    }

    fun showError(error: BasicError) {
        message.value = HostMessage.ErrorMessage(error)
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
