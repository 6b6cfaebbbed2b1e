package uk.co.valroro.disciple.core.kernel.model.entity

/** A group of the community, with its wall. */
data class Group(
    val id: String,
    val key: String? = null,
    val name: String? = null,
    val wallId: String? = null,
    val membership: String? = null,
    val isActive: Boolean = true,
    val isActivityFeed: Boolean = false,
    val isHidden: Boolean = false,
    val liveStreamEnabled: Boolean = false
)
