package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.annotations.SerializedName

/** How the member stands to a group: a member of it, not one, or asking to join. */
enum class UserMembership { @SerializedName("member") MEMBER, @SerializedName("not_member") NOT_MEMBER, @SerializedName("requested") REQUESTED }
