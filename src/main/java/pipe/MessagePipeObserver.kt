package pipe

import android.view.View
import androidx.fragment.app.Fragment
import ui.messages.attachMessagePipeObserver

/** Shows the screen's messages on [container] (or [fallbackView] for the connection warning). */
fun createMessagePipeObserver(fragment: Fragment, container: View?, fallbackView: View?) = fragment.attachMessagePipeObserver(container, fallbackView)
