package uk.co.valroro.disciple.core.kernel.model.value

/** How the member stands to a group: a member of it. */
enum class UserMembership { MEMBER }
