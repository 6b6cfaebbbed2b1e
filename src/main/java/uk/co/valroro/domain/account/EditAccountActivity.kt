/*
 * The activity lets the user edit custom account fields. It inflates the profile-edit layout into
 * the main container and reads the custom fields and their current values from the launching
 * intent's extras. It then builds one CustomFieldView per field. Each text edit revalidates that
 * field and enables saving only when the form is valid and at least one field has changed. Saving
 * collects every field view's JSON under "values" and sends it through accountRepository, then
 * either finishes or shows a toast.
 */
package uk.co.valroro.domain.account

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.forEach
import app.mailing.CustomFieldView
import app.platform.ToastFactory
import com.google.gson.JsonObject
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar
import actionbar.ActionBarConfig
import app.widget.ViewClickBinder
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import app.util.ViewUtils
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import uk.co.valroro.lippert.R
import uk.co.valroro.domain.account.FormValidator
import common.resources.showDialog

/** Screen for editing the values of the account's custom user fields. */
abstract class EditAccountActivity : HomeActivity(){

    private var formValidator : FormValidator = FormValidator()
    /**
     * Holds the previously saved values, matched to fields by fieldId. It stays empty when the
     * intent carries no "values" list.
     */
    private var customValues: ArrayList<CustomValue> = ArrayList()
    /**
     * Decides which field views get built, in this order. It stays empty when the intent carries
     * no "fields" list, giving an empty form.
     */
    private var customFields: ArrayList<CustomUserField> = ArrayList()
    private lateinit var fieldsContainer: LinearLayout
    private lateinit var progressBar: CircleProgressBar
    private lateinit var saveButton: TextView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val container = findViewById<ViewGroup>(R.id.container)
        LayoutInflater.from(this).inflate(R.layout.activity_profile_edit, container, true)
        lazyStore.attach(this)

        saveButton = findViewById<TextView>(R.id.profile_save_button)
        // This must run before the field views are built below, because createFieldView reads both
        // lists; calling it later would render an empty form.
        readArguments()

        fieldsContainer = findViewById<LinearLayout>(R.id.profile_edit_container)
        progressBar = findViewById(R.id.progress_bar)
        ViewClickBinder.bind(fieldsContainer) { view -> view?.let { ViewUtils.hideKeyboard(it) } }
        ViewClickBinder.bind(saveButton) { view ->
            view?.let { ViewUtils.hideKeyboard(it) }
            // Only a form that passes validation is submitted; otherwise the progress bar is
            // hidden, a generic toast appears and nothing is sent.
            if (formValidator.validate(fieldsContainer, silent = false)) {
                submitChanges()
            } else {
                showGenericError()
            }
        }
        // Clears the container first so that each custom field appears exactly once, in list
        // order.
        fieldsContainer.removeAllViews()
        customFields.forEach { customField ->
            fieldsContainer.addView(createFieldView(customField))
        }

        lazyStore.configure(
            this,
            ActionBarConfig.withSaveButton(getString(R.string.profile_edit)))
        
        // Sets the starting enabled state; later edits go through updateSaveButton, which uses
        // isValid instead of the non-silent validate.
        refreshSaveButton()
    }

    override fun showLiveStreamBanner(isShown: Boolean, streamId: String, streamTitle: String?) {
        // Nothing here
    }

    /**
     * Ensure the save button is enabled if there are changed fields and all
     * fields are valid. Otherwise, keep the save button disabled.
     */
    private fun refreshSaveButton() {
        val formValid = formValidator.validate(fieldsContainer, silent = false)
        val hasChanges = hasChangedFields()
        saveButton.isEnabled = formValid && hasChanges
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (0 until fieldsContainer.childCount).forEach { index ->
            val view = fieldsContainer.getChildAt(index)
            // Only CustomFieldView children get their date text refreshed; any other child is
            // skipped.
            if (view is CustomFieldView) {
                view.updateDateText()
            }
        }
    }

    /**
     * @return True if any of the custom fields have changed.
     */
    private fun hasChangedFields() : Boolean {
        // The result is true if any CustomFieldView reports a change, and false for an empty
        // container or one with no field views.
        var changed = false
        fieldsContainer.forEach {child->
            (child as? CustomFieldView)?.let {
                if (it.hasChanged()) changed = true
            }
        }
        return changed
    }

    /**
     * Prematurely close the modal when the back button is pressed. If there
     * are changes made when updating the value, show a dialog asking a user
     * if they want to exit without saving their changes.
     */
    override fun onBackPressed() {
        // With no changes the screen closes at once, without the confirmation dialog.
        if (!hasChangedFields()) {
            ViewUtils.hideKeyboard(fieldsContainer)
            // The back navigation is posted to the view's queue so that it runs after the
            // keyboard-hide request rather than in the same pass.
            fieldsContainer.post {
                super.onBackPressed()
            }

            return
        }

        // Only the positive button leaves the screen; dismissing the dialog keeps the user on the
        // form with their edits.
        showDialog(title = getString(R.string.discard_changes),
                   message = getString(R.string.changes_not_saved_confirm),
                   positiveButtonText = getString(R.string.ok_button),
                   positiveButtonClickListener = { _, _ ->
                       ViewUtils.hideKeyboard(fieldsContainer)
                       fieldsContainer.post {
                           super.onBackPressed()
                       }
                   })
    }

    private fun createFieldView(customField: CustomUserField): View {
        // If several values share this field's id, the last one wins; if none match, the view
        // starts with a null value.
        val value = customValues.lastOrNull { it.fieldId == customField.id }
        return CustomFieldView(this).apply {
            this.customField = customField
            customValue = value
            usePlainColours = false
            // The field, value and colour mode are assigned before this call so the inflated views
            // are built with them.
            inflateViews()
            setTextWatcher(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun afterTextChanged(editable: Editable?) {
                    // this@apply is the CustomFieldView being configured, not the TextWatcher, so
                    // only the edited field is revalidated.
                    formValidator.validateField(this@apply)
                    updateSaveButton()
                }
            })
        }
    }

    private fun readArguments() {
        intent.extras?.let {
            // A missing key gives null, which leaves the matching default list untouched.
            val gotValues = it.getParcelableArrayList<CustomValue>(BUNDLE_KEY_CUSTOM_VALUES)
            val gotFields = it.getParcelableArrayList<CustomUserField>(BUNDLE_KEY_CUSTOM_FIELDS)
            if (gotValues != null) {
                customValues = gotValues
            }
            if (gotFields != null) {
                customFields = gotFields
            }
        }
    }

    private fun updateSaveButton() {
        val formValid = formValidator.isValid(fieldsContainer)
        val hasChanges = hasChangedFields()
        saveButton.isEnabled = formValid && hasChanges
    }

    private fun submitChanges() {
        val values = JsonObject()
        fieldsContainer.forEach {
            if (it is CustomFieldView) {
                it.addToJson(values)
            }
        }

        // The request body has the shape {"values": {...}}, where each field view adds its own
        // entries to the inner object.
        val json = JsonObject()
        json.add("values", values)

        // The progress bar is hidden again by both showGenericError and closeOnSuccess, so every
        // outcome clears it.
        setProgressVisible(visible = true)

        // Results are moved to the main thread because both branches touch views or call finish.
        // The first branch of the fold and any stream error show the toast, and the second branch
        // closes the screen.
        resumeDisposables.add(
            accountRepository.updateCustomUserValues(json)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ it.fold({ showGenericError() },
                                  { closeOnSuccess() }) },
                        { showGenericError() }))
    }

    private fun showGenericError() {
        setProgressVisible(visible = false)
        ToastFactory().makeToast(this, getString(R.string.error_generic), false, false).show()
    }

    private fun closeOnSuccess() {
        setProgressVisible(visible = false)
        finish()
    }

    private fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @AndroidEntryPoint(EditAccountActivity::class)
    class EntryPoint : Hilt_EditAccountActivity_EntryPoint()

    companion object BundleFactory {
        private const val BUNDLE_KEY_CUSTOM_VALUES = "values"
        private const val BUNDLE_KEY_CUSTOM_FIELDS = "fields"

        /**
         * Uses the same keys that readArguments reads, so passing the result as the intent's
         * extras fills this screen's fields and values.
         */
        fun createBundle(customValues: ArrayList<CustomValue>, customFields: ArrayList<CustomUserField>): Bundle {
            val bundle = Bundle()
            bundle.putParcelableArrayList(BUNDLE_KEY_CUSTOM_VALUES, customValues)
            bundle.putParcelableArrayList(BUNDLE_KEY_CUSTOM_FIELDS, customFields)
            return bundle
        }
    }
}
