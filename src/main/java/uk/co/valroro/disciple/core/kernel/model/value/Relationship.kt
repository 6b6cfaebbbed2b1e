package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.annotations.SerializedName

/** How a member stands to the signed-in member, as the backend tells it. */
enum class Relationship {
    @SerializedName("self") SELF,
    @SerializedName("friend") FRIEND,
    @SerializedName("no_relation") NO_RELATION
}
