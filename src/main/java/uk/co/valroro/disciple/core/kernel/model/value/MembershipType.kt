package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.annotations.SerializedName

/** Who may join a group: everyone always, anyone, members let in, or members invited. */
enum class MembershipType {
    @SerializedName("mandatory") MANDATORY,
    @SerializedName("public") PUBLIC,
    @SerializedName("private") PRIVATE,
    @SerializedName("secret") SECRET
}
