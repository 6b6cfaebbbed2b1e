package uk.co.valroro.disciple.core.kernel.model.value

import com.google.gson.annotations.SerializedName

/** The member's role in a group. */
enum class UserRole { @SerializedName("admin") ADMIN, @SerializedName("member") MEMBER }
