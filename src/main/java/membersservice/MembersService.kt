package membersservice

/** The backend's members, as ServiceModule names the endpoints' interface. */
typealias MembersService = members.MembersService
