/*
 * Shows an e-mail input dialog that sends the new address to SettingsViewModel and reacts to its
 * answers. onCreateDialog wires the input, and each edit re-checks the update button.
 * onViewCreated observes the view model: a Close state hands its result to the callback and
 * dismisses the dialog, and each result event opens an error dialog.
 */
package changeemail

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import app.changename.BaseInputDialogFragment
import app.changename.SettingsUiEvent
import app.changename.SettingsViewModel
import app.ext.ViewModelFactory
import com.google.android.material.textfield.TextInputEditText
import common.resources.showDialogFragment
import events.observeEvent
import javax.inject.Inject
import javax.inject.Provider
import uk.co.valroro.lippert.R

/**
 * A dialog that changes the member's e-mail address, the one passed in its arguments. The update
 * button takes a well-formed address other than that one; the new address goes to the listener.
 */
class ChangeEmailDialogFragment : BaseInputDialogFragment<String>() {

    @Inject
    lateinit var viewModelProvider: Provider<SettingsViewModel>

    /**
     * Lazy, so viewModelProvider is read only on first use, after injection has filled it; the
     * factory ties the view model to this fragment.
     */
    private val viewModel: SettingsViewModel by lazy {
        val provider = viewModelProvider
        ViewModelProvider(this, ViewModelFactory { provider.get() }).get(SettingsViewModel::class.java)
    }

    private val initialEmail: String?
        get() = arguments?.getString("email")

    override fun getLayoutId() = R.layout.dialog_change_name

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val input = dialog.findViewById<TextInputEditText>(R.id.text_input_edittext)
        val updateButton = dialog.findViewById<View>(R.id.dialog_change_name_update_button)
        dialog.findViewById<TextView>(R.id.subtitle).text = HtmlCompat.fromHtml(
            getString(R.string.dialog_change_email_subtitle, initialEmail), HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        dialog.findViewById<View>(R.id.counter).isVisible = false
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input.doAfterTextChanged { updateButton.isEnabled = isNewAddress(it?.toString()) }
        // Filling the field fires the watcher added above. The starting address compares equal and
        // is refused, so the button stays off, and the next line ensures the same.
        input.setText(initialEmail)
        updateButton.isEnabled = false
        // Trims as isNewAddress does, so the address sent is the one that was checked.
        updateButton.setOnClickListener { viewModel.updateEmail(input.text?.toString()?.trim()) }
        dialog.findViewById<View>(R.id.dialog_change_name_cancel_button).setOnClickListener { dismiss() }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is SettingsUiEvent.Close) {
                resultCallback.call(state.result)
                dismiss()
            }
        }
        // Each result event opens one error dialog with a title, a message and only a cancel
        // button.
        viewModel.result.observeEvent(viewLifecycleOwner) { (message, title) ->
            showDialogFragment(tag = "ChangeEmailDialogFragment#error") {
                it.setMessage(message)
                it.setTitle(title)
                it.setNegativeText(getString(R.string.cancel_button))
            }.show()
        }
    }

    private fun isNewAddress(email: String?): Boolean {
        val address = email?.trim() ?: return false
        return address != initialEmail && Patterns.EMAIL_ADDRESS.matcher(address).matches()
    }

    companion object {
        /**
         * A null address goes into the bundle as null, so initialEmail is null and any well-formed
         * address counts as new.
         */
        fun newInstance(email: String?) = ChangeEmailDialogFragment().apply { arguments = bundleOf("email" to email) }
    }
}
