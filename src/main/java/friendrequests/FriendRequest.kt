package friendrequests

import com.google.gson.annotations.SerializedName

/** A report of a member, with why; [shouldBlock] blocks them too. */
class FriendRequest(
    @Transient val userId: String,
    val reason: String,
    @SerializedName("block") val shouldBlock: Boolean
)
