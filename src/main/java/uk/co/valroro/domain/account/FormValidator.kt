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
        if (isFocused) focused.add(view)
    }

    /** True when every field in the container is valid; unless [silent], every field shows why, not only the ones that the member has been in. */
    fun validate(container: ViewGroup, silent: Boolean = true): Boolean =
        fields(container).map { check(it, !silent || it in focused) }.all { it }

    /** Whether [view] is valid, showing why. */
    fun validateField(view: CustomFieldView) = check(view, true)

    /** Whether every field in the container is valid, showing nothing. */
    fun isValid(container: ViewGroup) = fields(container).all { check(it, false) }

    private fun fields(container: ViewGroup) = container.children.filterIsInstance<CustomFieldView>().toList()

    private fun check(view: CustomFieldView, show: Boolean): Boolean {
        val valid = view.customField?.isRequired != true || view.textInputEditText.text.isNotBlank()
        if (show) {
            if (valid) view.setHelperText(view.helperText) else view.setErrorText(view.context.getString(uk.co.valroro.lippert.R.string.field_required))
        }
        return valid
    }
}
