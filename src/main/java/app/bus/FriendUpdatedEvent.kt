package app.bus

import uk.co.valroro.disciple.core.kernel.model.entity.Friend

/** A member as they now stand to the signed-in member, for every list that shows them. */
class FriendUpdatedEvent(val friend: Friend)
