package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.annotations.SerializedName

/** Who may join a group: everyone must (mandatory), anyone may (public), on request (private), by invitation only (secret). */
enum class MembershipType { @SerializedName("mandatory") MANDATORY, @SerializedName("public") PUBLIC, @SerializedName("private") PRIVATE, @SerializedName("secret") SECRET }
