package uk.co.valroro.disciple.core.service.members.dto

/** One of the values that a profile field can take, as the members directory filters by it. */
data class FieldOption(val id: String, val label: String)
