package uk.co.valroro.disciple.core.repository.groups.model.entity

/** How many requests to join a group wait for an answer. */
class GroupMembershipRequestsResponse(val meta: Meta? = null) {
    class Meta(val totalCount: Int = 0)
}
