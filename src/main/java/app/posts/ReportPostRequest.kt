package app.posts

import com.google.gson.annotations.SerializedName

/** A member's report of a post, with their reason; [hide] hides the post from them too. */
class ReportPostRequest(
    val reason: String,
    @SerializedName("post_id") val postId: String,
    val hide: Boolean
)

typealias PostReport = ReportPostRequest
