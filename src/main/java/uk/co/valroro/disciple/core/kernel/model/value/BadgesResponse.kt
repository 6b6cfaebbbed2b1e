package uk.co.valroro.disciple.core.kernel.model.value

/** A member's badges (/api/v2/users/{id}/badges). */
class BadgesResponse(val badges: List<Badge> = emptyList())
