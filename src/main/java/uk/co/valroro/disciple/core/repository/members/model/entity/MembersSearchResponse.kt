package uk.co.valroro.disciple.core.repository.members.model.entity

import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.kernel.model.value.ImageFromApi
import uk.co.valroro.disciple.core.kernel.model.value.Relationship

/** A page of the members directory: the members that match the filters, how many do in all, and the next page's address. */
class MembersSearchResponse(val data: Data) {
    class Data(
        val users: List<User> = emptyList(),
        @SerializedName("total_count") val totalCount: Int = 0,
        @SerializedName("next_url") val nextUrl: String? = null
    )

    /** A member as the directory shows them: their name, the line under it, badges and avatar. */
    class User(
        val id: String = "",
        @SerializedName("display_name") val displayName: String = "",
        val title: String? = null,
        val avatar: ImageFromApi? = null,
        val badges: List<Badge> = emptyList(),
        val verified: Boolean = false,
        val relationship: Relationship? = null
    )

    class Badge(val name: String?, @SerializedName("svg_url") val svgUrl: String?)
}
