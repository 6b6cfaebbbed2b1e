package friendsandfollowings

import friendsandfollowingsservice.FriendsAndFollowingsService

/** A member's friends and the members they follow. Nothing in the build asks it for anything yet. */
interface FriendsAndFollowingsRepository

class FriendsAndFollowingsRepositoryImpl(private val friendsAndFollowingsService: FriendsAndFollowingsService) : FriendsAndFollowingsRepository
