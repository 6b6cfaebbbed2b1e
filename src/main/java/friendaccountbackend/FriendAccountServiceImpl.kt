package friendaccountbackend

import friendaccountservice.FriendAccountService
import uk.co.valroro.disciple.backend.service.friendaccount.FriendAccountServiceRetrofit

/** FriendAccountService over HTTP. */
class FriendAccountServiceImpl(friendAccountServiceRetrofit: FriendAccountServiceRetrofit) : FriendAccountService by friendAccountServiceRetrofit
