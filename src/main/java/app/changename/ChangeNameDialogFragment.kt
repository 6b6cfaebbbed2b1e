/*
 * Shows a dialog for editing a username, prefilled from the "username" argument that newInstance
 * stores. onCreateDialog looks up the views and then calls setupViews, which builds the validator,
 * wires both buttons and a text watcher, and fills in the field; it must run after the lookups
 * because it writes to those views. Each text change revalidates and refreshes the counter, and
 * the validator callbacks send ShowError actions to SettingsViewModel. onViewCreated observes the
 * view model's state and result, and handleUiEvent turns them into button state, error or helper
 * text, a toast or closing with a result. onDestroyView detaches the watcher.
 */
package app.changename

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ext.ViewModelFactory
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import common.resources.showDialogFragment
import javax.inject.Provider
import javax.inject.Inject
import events.observeEvent
import uk.co.valroro.lippert.R
import uk.co.valroro.domain.account.UsernameValidator

class ChangeNameDialogFragment : BaseInputDialogFragment<String>() {

    /**
     * Null when the fragment was built without arguments or with a null username passed to
     * newInstance.
     */
    private val initialUsername: String?
        get() = arguments?.getString("username")

    /**
     * Kept only so onDestroyView can remove the same listener instance that setupViews added.
     */
    private var usernameWatcher: TextWatcher? = null

    @Inject
    lateinit var viewModelProvider: Provider<SettingsViewModel>

    /**
     * Built on first access and scoped to this fragment, so viewModelProvider must already be
     * injected by then; otherwise the lateinit read throws.
     */
    private val viewModel: SettingsViewModel by lazy {
        val provider = viewModelProvider
        // The factory lambda captures the local copy and calls get() only when the
        // ViewModelProvider needs a new instance.
        ViewModelProvider(this, ViewModelFactory { provider.get() })
                .get(SettingsViewModel::class.java)
    }

    // views
    private var subtitleView: TextView? = null
    private var inputEditText: TextInputEditText? = null
    private var inputLayout: TextInputLayout? = null
    private var cancelButton: View? = null
    private var updateButton: View? = null
    private var counterView: TextView? = null


    companion object {
        fun newInstance(username: String?): ChangeNameDialogFragment {
            val fragment = ChangeNameDialogFragment()
            val bundle = Bundle()
            bundle.putString("username", username)
            fragment.arguments = bundle
            return fragment
        }
    }


    /**
     * Layout the base class inflates; its ids are the ones onCreateDialog looks up.
     */
    override fun getLayoutId() = R.layout.dialog_change_name


    /**
     * Returns the validator so onCreateDialog can compute the initial enabled state with the same
     * rules the watcher uses.
     */
    private fun setupViews(): UsernameValidator {
        val usernameValidator = createUsernameValidator()
        subtitleView?.text = HtmlCompat.fromHtml(
                getString(R.string.dialog_change_username_subtitle, initialUsername),
                HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        updateButton?.setOnClickListener {
            val userName = inputEditText?.text?.toString()
            // The update runs only when validate returns true; otherwise the validator's callback
            // reports the problem through the view model.
            if (usernameValidator.validate(userName)) {
                viewModel.updateName(userName)
            }
        }
        cancelButton?.setOnClickListener {
            dismiss()
        }
        // Holds the watcher only when the edit text was found; without it no watcher is added and
        // the field stays null.
        usernameWatcher = inputEditText?.let {
            val onTextChangedListener = object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // no op
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val isUpdateEnabled = usernameValidator.validate(s?.toString())
                    setUpdateButtonEnabled(isUpdateEnabled)
                    updateCounter()
                }

                override fun afterTextChanged(s: Editable?) {
                    // no op
                }
            }
            it.addTextChangedListener(onTextChangedListener)
            onTextChangedListener
        }

        // The watcher is already attached here, so setting the initial name triggers one
        // onTextChanged, which validates it and refreshes the counter.
        inputEditText?.setText(initialUsername)
        // Places the cursor after the prefilled name, or at 0 when there is none.
        inputEditText?.setSelection(initialUsername?.length ?: 0)
        return usernameValidator
    }


    private fun createUsernameValidator(): UsernameValidator {
        // The same 26 is the limit that updateCounter displays.
        return UsernameValidator(initialUsername, 26, object : UsernameValidator.Callback {

            override fun onSuccess() {
                // no op
            }

            override fun onQuestion() {
                showError(R.string.dialog_change_username_question_subtitle)
            }

            override fun onInvalid() {
                showError(R.string.error_message_validate_username)
            }

            override fun onEmpty() {
                showError(R.string.error_message_empty_username)
            }

            // Errors are not shown directly; they go through the view model as ShowError actions
            // and come back as state for handleUiEvent.
            private fun showError(@StringRes messageId: Int) {
                viewModel.dispatch(
                        SettingsAction.ShowError(message = getString(messageId))
                )
            }
        })
    }


    private fun showValidationResult(result: SettingsUiEvent.ValidationResult) {
        val errorMessage = result.errorMessage
        val helperMessage = result.helperMessage
        // An error takes priority over helper text. If both are null, the error and helper text are turned off.
        // If only helper text is set, the error is cleared and the helper is shown.
        if (errorMessage == null) {
            if (helperMessage == null) {
                inputLayout?.isErrorEnabled = false
                inputLayout?.isHelperTextEnabled = false
            } else {
                inputLayout?.isErrorEnabled = false
                inputLayout?.isHelperTextEnabled = true
                inputLayout?.helperText = helperMessage
            }
        } else {
            inputLayout?.isHelperTextEnabled = false
            inputLayout?.isErrorEnabled = true
            inputLayout?.error = errorMessage
        }
    }


    private fun handleUiEvent(settingsUiEvent: SettingsUiEvent) {
        when (settingsUiEvent) {
            is SettingsUiEvent.ValidationResult -> {
                // The view model's verdict overrides whatever the text watcher last set.
                updateButton?.isEnabled = settingsUiEvent.isUpdateEnabled
                showValidationResult(settingsUiEvent)
            }
            is SettingsUiEvent.ShowToast -> {
                Toast.makeText(context, settingsUiEvent.message, Toast.LENGTH_LONG).show()
                // Re-enables updating after a toast so the user can try again.
                updateButton?.isEnabled = true
            }
            is SettingsUiEvent.Close -> {
                // Hands the result to the base class's callback before the dialog is dismissed.
                resultCallback.call(settingsUiEvent.result)
                dismiss()
            }
        }
    }


    private fun setUpdateButtonEnabled(isUpdateEnabled: Boolean) {
        updateButton?.isEnabled = isUpdateEnabled
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, Observer(::handleUiEvent))
        // The payload is destructured into message and then title, and shown in a separate dialog
        // whose only button is the cancel text.
        viewModel.result.observeEvent(viewLifecycleOwner) { (message, title) ->
            showDialogFragment(tag = "ChangeNameDialogFragment#error") {
                it.setMessage(message)
                it.setTitle(title)
                it.setNegativeText(getString(R.string.cancel_button))
            }.show()
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        subtitleView = dialog.findViewById(R.id.subtitle)
        inputEditText = dialog.findViewById(R.id.text_input_edittext)
        inputLayout = dialog.findViewById(R.id.text_input_layout)
        cancelButton = dialog.findViewById(R.id.dialog_change_name_cancel_button)
        updateButton = dialog.findViewById(R.id.dialog_change_name_update_button)
        counterView = dialog.findViewById<TextView>(R.id.counter)
        val backgroundTint = ColorStateList.valueOf(
                ContextCompat.getColor(requireActivity(), R.color.fixed_color_grey_7B)
        )
        inputEditText?.backgroundTintList = backgroundTint
        val usernameValidator = setupViews()
        // Sets the starting enabled state from the text already in the field; if the prefilled
        // name fails validation, the update button starts disabled.
        setUpdateButtonEnabled(usernameValidator.validate(inputEditText?.text.toString()))
        updateCounter()
        return dialog
    }


    private fun updateCounter() {
        // shows the current length against the 26-character limit, in red once it is exceeded
        val lenght = inputEditText?.text?.length ?: 0
        counterView?.text = getString(
                R.string.change_name_limit,
                lenght,
                26)

        // Example: 27 characters shows 27 against 26 in red, and exactly 26 stays grey.
        val colorId = if (lenght > 26) {
            R.color.fixed_color_red_disciple
        } else {
            R.color.fixed_color_grey_99
        }
        val color = ContextCompat.getColor(requireActivity(), colorId)
        counterView?.setTextColor(color)
    }


    override fun onDestroyView() {
        // Removed before super so the base teardown runs without this listener still attached to
        // the edit text.
        usernameWatcher?.let { inputEditText?.removeTextChangedListener(it) }
        usernameWatcher = null
        super.onDestroyView()
    }
}
