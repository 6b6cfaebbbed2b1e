package friendaccountservice

/** The backend's other members' profiles, as ServiceModule names the endpoints' interface. */
typealias FriendAccountService = friendaccount.FriendAccountService
