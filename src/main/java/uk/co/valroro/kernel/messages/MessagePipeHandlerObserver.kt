/*
 * Shows messages from one or more MessagePipe LiveData streams as snackbars or toasts and tears
 * the subscriptions down at destroy. observe records each pipe and attaches one shared observer,
 * and every emitted message goes to dispatchMessage. That method anchors a snackbar on container
 * when one is set and otherwise shows a toast on the application context. Snackbar colours vary by
 * message kind. On ON_DESTROY the views are dropped and every recorded pipe is reset and
 * unsubscribed.
 */
package uk.co.valroro.kernel.messages

import android.app.Application
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import logging.AppLogger
import app.host.CommentHost
import app.messages.MessagePipe
import theme.ThemeColors
import com.google.android.material.snackbar.Snackbar
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.lippert.R

class MessagePipeHandlerObserver(
    private val context: Application,
    var container: View?,
    var fallbackView: View?
) : LifecycleEventObserver {

    /**
     * Holds the pipes passed to observe so clearPipes can reset and unsubscribe each; as a set,
     * observing the same pipe twice records it once.
     */
    private val messagePipes = mutableSetOf<MessagePipe>()
    /**
     * A single instance shared by all pipes, so removeObserver in clearPipes can detach it by
     * identity from each one.
     */
    private val messageObserver = Observer<CommentHost.HostMessage> { dispatchMessage(it) }

    fun observe(owner: LifecycleOwner, messagePipe: MessagePipe) {
        messagePipes += messagePipe
        messagePipe.message.observe(owner, messageObserver)
    }

    /** The comments screen's name for [observe]. */
    fun bind(owner: LifecycleOwner, messagePipe: MessagePipe) = observe(owner, messagePipe)

    fun observeWith(owner: LifecycleOwner, messagePipe: MessagePipe) = observe(owner, messagePipe)

    fun dispatchMessage(message: CommentHost.HostMessage) {
        // Container is read at delivery time, so once it is null, later messages switch to toasts.
        container?.let { showSnackbar(it, message) } ?: showToast(message)
    }

    fun showSnackbar(view: View, message: CommentHost.HostMessage) {
        // None yields no snackbar; the null then skips both the action and show below.
        val snackbar = when (message) {
            is CommentHost.HostMessage.None -> null
            is CommentHost.HostMessage.Error -> {
                createErrorSnackbar(view, BasicError(errorMessage = view.context.getString(message.textRes)))
            }
            is CommentHost.HostMessage.RawError -> {
                // RawError is logged with its exception before display, on both the snackbar and
                // toast paths.
                AppLogger.error(TAG, message.error.errorMessage, message.error.exception)
                createErrorSnackbar(view, message.error)
            }
            is CommentHost.HostMessage.Info -> {
                when (message.color) {
                    CommentHost.MessageColor.GREEN -> createGreenSnackbar(view, message.infoMessage)
                    CommentHost.MessageColor.REGULAR -> createRegularSnackbar(view, message.infoMessage)
                    CommentHost.MessageColor.POST_TINT -> createPostTintSnackbar(view, message.infoMessage)
                }
            }
            is CommentHost.HostMessage.NoInternetConnectionWarning -> {
                // The warning anchors on fallbackView when set, but its text still comes from the
                // container's context.
                createErrorSnackbar(fallbackView ?: view,
                    BasicError(-1, view.context.getString(R.string.no_internet_connection)))
            }
        }

        // Every non-null snackbar kind gets a DISMISS action that closes it.
        snackbar?.setAction("DISMISS") {
            snackbar.dismiss()
        }

        snackbar?.show()
    }

    fun createErrorSnackbar(view: View, error: BasicError): Snackbar {
        return Snackbar.make(view, error.errorMessage, Snackbar.LENGTH_SHORT).apply {
            // get the snack bar view
            val snackView = this.view
            // change snack bar background
            snackView.setBackgroundColor(Color.RED)
            // change snack bar text color
            val textView = snackView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(ThemeColors.withAlpha(0xF4FAF5, 1.0f))
            setActionTextColor(ThemeColors.withAlpha(0xF4FAF5, 1.0f))
        }
    }

    fun createRegularSnackbar(view: View, message: String): Snackbar {
        return Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
    }

    fun createGreenSnackbar(view: View, message: String): Snackbar {
        return Snackbar.make(view, message, Snackbar.LENGTH_SHORT).apply {
            // get the snack bar view
            val snackView = this.view
            // change snack bar background
            snackView.setBackgroundColor(ThemeColors.withAlpha(0x01963E, 1.0f))
            // change snack bar text color
            val textView = snackView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(ThemeColors.withAlpha(0xF4FAF5, 1.0f))
            setActionTextColor(ThemeColors.withAlpha(0xF4FAF5, 1.0f))
        }
    }

    fun createPostTintSnackbar(view: View, message: String): Snackbar {
        return Snackbar.make(view, HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT),
            Snackbar.LENGTH_LONG).apply {
            // Colours are looked up by name from the current theme rather than fixed, the text is
            // parsed as HTML, and this kind stays for LENGTH_LONG.
            setBackgroundTint(ThemeColors.from(view.context).color("post_tint"))
            setTextColor(ThemeColors.from(view.context).color("post_background"))
            setActionTextColor(ThemeColors.from(view.context).color("post_background"))
        }
    }

    fun showToast(message: CommentHost.HostMessage) {
        // Toasts use the application context, so they need no view; the None branch yields null
        // and nothing is shown.
        when (message) {
            is CommentHost.HostMessage.None -> null
            is CommentHost.HostMessage.Error -> Toast.makeText(context, context.getString(message.textRes), Toast.LENGTH_SHORT)
            is CommentHost.HostMessage.RawError -> {
                AppLogger.error(TAG, message.error.errorMessage, message.error.exception)
                Toast.makeText(context, message.error.errorMessage, Toast.LENGTH_SHORT)
            }
            is CommentHost.HostMessage.Info -> Toast.makeText(context, message.infoMessage, Toast.LENGTH_SHORT)
            is CommentHost.HostMessage.NoInternetConnectionWarning -> Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
        }?.show()
    }

    fun clearPipes() {
        for (messagePipe in messagePipes) {
            messagePipe.reset()
            messagePipe.message.removeObserver(messageObserver)
        }

        // The set is emptied after the loop rather than during it, so iteration is not disturbed.
        messagePipes.clear()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Nulling the views lets them be released and routes any later message to toasts, and
        // clearPipes then resets and detaches every recorded pipe.
        if (event == Lifecycle.Event.ON_DESTROY) {
            container = null
            fallbackView = null
            clearPipes()
        }
    }

    companion object {
        private const val TAG = "MessagePipeHandler"
    }
}
