package friendsandfollowingsservice

/** The backend's member's friends and followings. Nothing in the build calls it yet. */
interface FriendsAndFollowingsService
