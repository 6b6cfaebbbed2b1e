package uk.co.valroro.domain.friendsandfollowers

/** Which of a member's lists a friends screen shows: who follows them, or whom they follow. */
enum class FriendsListType { FOLLOWERS, FOLLOWING }
