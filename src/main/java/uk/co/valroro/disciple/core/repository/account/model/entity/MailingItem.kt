package uk.co.valroro.disciple.core.repository.account.model.entity

import com.google.gson.annotations.SerializedName

/** A mailing list, and whether the member is on it. */
data class MailingItem(val id: Long, val name: String? = null, @SerializedName("opt_out") var optOut: Boolean = false)
