package ui.messages

import androidx.fragment.app.Fragment
import android.view.View
import uk.co.valroro.kernel.messages.MessagePipeHandlerObserver

/**
* creates a MessagePipeHandlerObserver for this fragment and registers it
*/
/** The messages of the fragment's view model, shown as toasts while the fragment's view lives. */
fun createMessageObserver(fragment: Fragment) = fragment.attachMessagePipeObserver()

fun Fragment.attachMessagePipeObserver(container: View? = null, fallbackView: View? = null): MessagePipeHandlerObserver {
    // requireActivity throws if the fragment is not attached, so call this only while attached.
    val messagePipeHandlerObserver = MessagePipeHandlerObserver(requireActivity().application, container, fallbackView)
    viewLifecycleOwner.lifecycle
            .addObserver(messagePipeHandlerObserver)

    return messagePipeHandlerObserver
}
