package uk.co.valroro.disciple.core.kernel.model.entity

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import uk.co.valroro.disciple.core.kernel.model.value.Relationship

/** Another member as the lists of friends, friend requests and conversations show them. */
@Parcelize
data class Friend(
    val id: String,
    @SerializedName("display_name") val displayName: String = "",
    val username: String = "",
    /** The picture's address. */
    val avatar: String? = null,
    var relationship: Relationship? = Relationship.NO_RELATION,
    /** The member's values of the community's profile fields, by the field's id. */
    @SerializedName("custom_user_values") val customUserValues: Map<String, String>? = null,
    /** Whether the signed-in member follows them. */
    val following: Boolean = false,
    /** A request between them that waits: "received" by the signed-in member, or "sent" by them. */
    @SerializedName("friend_request") val friendRequest: String? = null
) : Parcelable {
    val customFieldValues: ArrayList<CustomValue> get() = CustomValue.fromMap(customUserValues)

    /** The search's names for [displayName] and [avatar]. */
    val name: String get() = displayName
    val avatarUrl: String? get() = avatar
}
