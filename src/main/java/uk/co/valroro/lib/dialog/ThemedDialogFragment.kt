/*
 * A DialogFragment that builds an AlertDialog from a themed layout and reports each step as a
 * DialogViewModel event instead of calling callbacks directly. Args arrive in the arguments bundle
 * from newInstance and are read in onCreate. onCreateDialog resolves the view model by tag, fills
 * the title and buttons from Args and posts InflatedEvent for the content panel. It then wires the
 * clicks and the show listener to post PositiveClicked, NegativeClicked and Displayed events, and
 * any dismissal posts DismissedEvent. The fragment must be shown with a tag, because that tag keys
 * the view model.
 */
package uk.co.valroro.lib.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import common.resources.DialogViewModel
import common.resources.createBackground
import kotlinx.parcelize.Parcelize

class ThemedDialogFragment : DialogFragment() {

    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateDialog, so it is ready
     * when the dialog is built.
     */
    private lateinit var args: Args
    /**
     * Kept so that onDismiss can reach the view model, and null until onCreateDialog stores it;
     * the safe call in onDismiss skips the event while it is null.
     */
    private var viewModel: DialogViewModel? = null

    companion object {

        @Suppress("MemberVisibilityCanBePrivate")
        fun newInstance(args: Args): ThemedDialogFragment {
            val dialogFragment = ThemedDialogFragment()
            // Args is Parcelable, so it can be stored in the arguments bundle and restored when
            // the fragment is recreated.
            dialogFragment.arguments = bundleOf(
                "args" to args
            )
            return dialogFragment
        }

        private fun onActionClick(
            viewModel: DialogViewModel,
            dialog: AlertDialog,
            fragment: ThemedDialogFragment,
            v: View
        ) {
            viewModel.getEvents().value = DialogViewModel.DialogEvent.PositiveClickedEvent(
                dialog
            )
            // The click event is posted before dismiss, so observers get it ahead of the
            // DismissedEvent that onDismiss posts.
            fragment.dismiss()
        }

        private fun onCancelClick(
            viewModel: DialogViewModel,
            dialog: AlertDialog,
            fragment: ThemedDialogFragment,
            v: View
        ) {
            viewModel.getEvents().value = DialogViewModel.DialogEvent.NegativeClickedEvent(
                dialog
            )
            fragment.dismiss()
        }

        private fun onDialogShown(viewModel: DialogViewModel, di: DialogInterface) {

            // The cast holds because this listener is only set on the AlertDialog built in
            // onCreateDialog.
            viewModel.getEvents().value = DialogViewModel.DialogEvent.DisplayedEvent(
                di as Dialog
            )
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val vm = resolveViewModel()
        viewModel = vm

        // The parent is null because the view goes into the AlertDialog, which does not exist yet
        // at this point.
        val inflatedView = layoutInflater.inflate(R.layout.themed_dialog_base, null) as ViewGroup
        val background = inflatedView.context.createBackground()
        inflatedView.background = background

        inflatedView.findViewById<TextView>(R.id.titleView).apply {
            // Titles that are null or blank are hidden, while the buttons below hide only on null,
            // so an empty button text still shows an empty button.
            isVisible = !args.title.isNullOrBlank()
            text = args.title
        }

        val actionButton = inflatedView.findViewById<TextView>(R.id.actionButton)
        actionButton.text = args.actionButtonText
        actionButton.isVisible = args.actionButtonText != null

        val cancelButton = inflatedView.findViewById<TextView>(R.id.cancelButton)
        cancelButton.text = args.cancelButtonText
        cancelButton.isVisible = args.cancelButtonText != null

        val contentPanel = inflatedView.findViewById<ViewGroup>(R.id.contentPanel)

        // Posted before the dialog is created, so that an observer can fill contentPanel before
        // the dialog is shown.
        vm.getEvents().value = DialogViewModel.DialogEvent.InflatedEvent(contentPanel)

        val builder = AlertDialog.Builder(layoutInflater.context)
            .setView(inflatedView)
        val dialog = builder.create()

        // The transparent window lets the layout's createBackground drawable set the visible
        // shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        actionButton.setOnClickListener {
            onActionClick(vm, dialog, this, it)
        }
        cancelButton.setOnClickListener {
            onCancelClick(vm, dialog, this, it)
        }
        dialog.setOnShowListener {
            onDialogShown(vm, it)
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Posted before super.onDismiss on every dismissal path, whether from a button or
        // otherwise.
        viewModel?.getEvents()?.value = DialogViewModel.DialogEvent.DismissedEvent(dialog as Dialog)
        super.onDismiss(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing args throw here, so the fragment has to be created through newInstance or with
        // the same "args" key.
        args = requireArguments().getParcelable("args") ?: error("Required value was null.")
    }

    fun resolveViewModel(): DialogViewModel {
        val factory = DialogViewModel.Factory
        // A nested dialog uses its parent fragment's view model store, and otherwise the
        // activity's, so the view model lives as long as that host.
        val viewModelProvider = parentFragment?.run {
            ViewModelProvider(
                viewModelStore,
                factory
            )
        } ?: run {
            ViewModelProvider(
                requireActivity(),
                factory
            )
        }
        val tag = requireTag()
        // Keying by tag gives several dialogs on one host separate event streams.
        return viewModelProvider.get(tag, DialogViewModel::class.java)
    }

    fun requireTag(): String {
        return tag
            ?: throw IllegalArgumentException("The DialogFragment should be launched with tag")
    }

    /**
     * All the fields are mutable so that the Builder setters can change them before the dialog is
     * shown.
     */
    @Parcelize
    data class Args(
        var title: CharSequence? = null,
        var contentView: Int? = null,
        var actionButtonText: CharSequence? = null,
        var cancelButtonText: CharSequence? = null
    ) : Parcelable
}
