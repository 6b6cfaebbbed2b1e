package friendrequestsbackend

import friendrequestsservice.FriendRequestsService
import uk.co.valroro.disciple.backend.service.friendsendrequest.FriendRequestsServiceRetrofit

/** FriendRequestsService over HTTP. */
class FriendRequestsServiceImpl(friendRequestsServiceRetrofit: FriendRequestsServiceRetrofit) : FriendRequestsService by friendRequestsServiceRetrofit
