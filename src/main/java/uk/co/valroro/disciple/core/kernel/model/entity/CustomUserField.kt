package uk.co.valroro.disciple.core.kernel.model.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.kernel.model.value.ValueType

/** A profile field that the community defines. */
@Parcelize
data class CustomUserField(
    val id: Long? = null,
    val label: String? = null,
    @SerializedName("value_type") val valueType: ValueType? = null,
    @SerializedName("required") val isRequired: Boolean = false,
    /** Shown on the member's profile. */
    @SerializedName("displayed") val isDisplayed: Boolean = false,
    /** Asked for in the app's forms. */
    @SerializedName("visible") val isVisible: Boolean = false,
    val choices: List<Choice>? = null
) : Parcelable {
    @Parcelize
    data class Choice(val name: String) : Parcelable
}
