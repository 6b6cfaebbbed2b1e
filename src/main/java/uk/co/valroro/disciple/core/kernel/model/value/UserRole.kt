package uk.co.valroro.disciple.core.kernel.model.value

/** The member's role in a group. */
enum class UserRole { ADMIN, MEMBER }
