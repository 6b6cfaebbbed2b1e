package uk.co.valroro.domain.account

import android.view.ViewGroup
import androidx.core.view.children
import app.mailing.CustomFieldView

/**
 * Checks the custom profile fields of a form: a required field must not be blank. A field shows
 * its error only once the member has been in it.
 */
class FormValidator {
    private val focused = mutableSetOf<CustomFieldView>()

    fun setFocused(view: CustomFieldView, isFocused: Boolean) {
        if (isFocused) focused.add(view) else focused.remove(view)
    }

    /** True when every field in the container is valid. */
    fun validate(container: ViewGroup): Boolean =
        container.children.filterIsInstance<CustomFieldView>().toList().map { validate(it) }.all { it }

    private fun validate(view: CustomFieldView): Boolean {
        val valid = view.customField?.isRequired != true || view.textInputEditText.text.isNotBlank()
        if (view in focused) {
            if (valid) view.setHelperText(view.helperText) else view.setErrorText(view.context.getString(uk.co.valroro.lippert.R.string.field_required))
        }
        return valid
    }
}
