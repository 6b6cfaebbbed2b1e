package uk.co.valroro.disciple.core.kernel.model.value

/** Who may join a group: everyone must (mandatory), anyone may (public), on request (private), by invitation only (secret). */
enum class MembershipType { MANDATORY, PUBLIC, PRIVATE, SECRET }
