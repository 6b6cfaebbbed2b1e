package profile.badges

import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue

/** Hears a profile's fields: a value changed, or one tapped (an address opens). */
interface CustomFieldsListener {
    fun onFieldChanged(customFieldsWidgetVM: CustomFieldsWidgetViewModel, name: String, value: String)
    fun onValueClicked(customFieldsWidgetVM: CustomFieldsWidgetViewModel, value: String)
}

/** The community's profile fields that a member's profile shows, with the member's values. */
class CustomFieldsWidgetViewModel(private val listener: CustomFieldsListener, override val id: String = "CUSTOM_FIELDS_WIDGET") : Identifiable {
    /** A field's label, its value as shown, and the icon of the site that an address value is on. */
    data class Field(val label: String, val value: String, val iconUrl: String?)

    val fields = MutableLiveData<List<Field>>()

    /** The shown fields that the member has a value for; [urlIcons] gives a site's icon by its address. */
    fun bind(customUserFields: List<CustomUserField>, customValues: List<CustomValue>, urlIcons: Map<String, String>) {
        fields.value = customUserFields.filter { it.isDisplayed }.mapNotNull { field ->
            val value = customValues.lastOrNull { it.fieldId == field.id }?.formatted(field.valueType)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Field(field.label.orEmpty(), value, urlIcons.entries.firstOrNull { value.contains(it.key, true) }?.value)
        }
    }

    fun onValueClicked(field: Field) = listener.onValueClicked(this, field.value)
}
