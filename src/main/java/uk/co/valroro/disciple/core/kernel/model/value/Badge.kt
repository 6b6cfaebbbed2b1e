package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.annotations.SerializedName

/** A badge that a member holds, with its place among their badges (the lower, the earlier). */
data class Badge(
    val key: String? = null,
    val name: String? = null,
    val description: String? = null,
    @SerializedName("svg_url") val svgUrl: String? = null,
    val position: Int = 0
)
