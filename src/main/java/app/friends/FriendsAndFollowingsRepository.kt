package app.friends

/** The friends screens' name of the member's friends and followings. */
typealias FriendsAndFollowingsRepository = friendsandfollowings.FriendsAndFollowingsRepository
