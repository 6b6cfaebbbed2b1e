package uk.co.valroro.disciple.core.repository.account.model.value

/** The member's role in the community, as the backend names it. */
enum class RoleType(val value: String) {
    MEMBER("member"),
    ARTIST("artist");

    companion object {
        fun from(value: String?) = values().firstOrNull { it.value == value }
    }
}
