/*
 * Connects a ThemedDialogFragment to the caller's callbacks through a DialogViewModel event
 * stream. A Builder collects the fragment's Args and the callbacks, and show replaces any dialog
 * with the same tag by a new fragment. Registered as a lifecycle observer on a host, this object
 * subscribes to the view model's events with that host as owner on ON_CREATE. dispatchEvent then
 * routes each event type to its matching Builder callback. On ON_DESTROY it calls onClose and
 * drops its fragment reference.
 */
package uk.co.valroro.lib.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import common.resources.DialogViewModel

class ThemedDialog(
    private val fragmentManager: FragmentManager,
    private val viewModel: DialogViewModel,
    private val builder: Builder,
    private val tag: String
) : LifecycleEventObserver {

    companion object {

        /**
         * Each event type maps to one callback, and a callback that was never set is skipped, so
         * that event then has no effect.
         */
        private fun dispatchEvent(dialog: ThemedDialog, event: DialogViewModel.DialogEvent) {
            when (event) {
                is DialogViewModel.DialogEvent.PositiveClickedEvent -> dialog.builder.onAction?.invoke(event.dialog)
                is DialogViewModel.DialogEvent.NegativeClickedEvent -> dialog.builder.onCancel?.invoke(event.dialog)
                is DialogViewModel.DialogEvent.InflatedEvent -> dialog.builder.onContent?.invoke(event.view)
                is DialogViewModel.DialogEvent.DisplayedEvent -> dialog.builder.onShow?.invoke(event.dialog)
                is DialogViewModel.DialogEvent.DismissedEvent -> dialog.builder.onDismiss?.invoke(event.dialog)
            }
        }
    }

    /**
     * Holds the fragment from the last show call, and is cleared on the host's ON_DESTROY.
     */
    private var dialogFragment: ThemedDialogFragment? = null

    fun dismissCurrent() {
        dialogFragment?.dismiss()
        // just in case it still exist in the fragment manager
        (fragmentManager.findFragmentByTag(tag) as? ThemedDialogFragment)?.dismiss()
    }

    fun show() {
        // Dismissing first means that repeated calls replace the earlier dialog rather than
        // stacking a second one.
        dismissCurrent()
        val dialogFragment1 = ThemedDialogFragment.newInstance(builder.args)
        // The fragment's resolveViewModel uses this tag as the key for its DialogViewModel.
        dialogFragment1.show(fragmentManager, tag)
        dialogFragment = dialogFragment1
    }

    /**
     * Events are observed with the host, fragment or activity, as owner, so the
     * subscription follows the host's lifecycle. A fragment not yet attached to an activity is
     * skipped.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            val lifecycleOwner = when (source) {
                is Fragment -> if (source.activity != null) source else return
                is Activity -> source
                else -> return
            }
            observe(lifecycleOwner)
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            builder.onClose?.invoke()
            dialogFragment = null
        }
    }

    fun observe(lifecycleOwner: LifecycleOwner) {
        viewModel.getEvents().observe(lifecycleOwner, Observer{
            // Null values are ignored, and each non-null event reaches dispatchEvent together with
            // this instance's builder.
            dispatchEvent(this, it ?: return@Observer)
        })
    }

    /**
     * The setters write into args, which show passes to newInstance, so they need to be applied
     * before show.
     */
    class Builder internal constructor(
        val args: ThemedDialogFragment.Args
    ) {

        var onShow: ((Dialog) -> Unit)? = null
        var onContent: ((ViewGroup) -> Unit)? = null
        var onAction: ((DialogInterface) -> Unit)? = null
        var onCancel: ((DialogInterface) -> Unit)? = null
        var onDismiss: ((DialogInterface) -> Unit)? = null
        var onClose: (() -> Unit)? = null

        fun setTitle(title: CharSequence?) {
            args.title = title
        }

        fun setActionText(text: CharSequence?) {
            args.actionButtonText = text
        }

        fun setCancelText(text: CharSequence?) {
            args.cancelButtonText = text
        }

        /** The action button's text, under the name that the badge dialog gives it. */
        var positiveText: CharSequence?
            get() = args.actionButtonText
            set(value) = setActionText(value)

        /**
         * The ViewGroup passed in is the dialog's content panel, which arrives with the
         * InflatedEvent while the dialog is being built.
         */
        fun setViewOnCreateContent(content: (ViewGroup) -> Unit) {
            onContent = content
        }
    }
}
