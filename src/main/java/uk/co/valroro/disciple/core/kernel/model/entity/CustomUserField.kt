package uk.co.valroro.disciple.core.kernel.model.entity

/** A profile field that the community defines, with the member's value. */
data class CustomUserField(val key: String, val label: String? = null, val value: String? = null)
