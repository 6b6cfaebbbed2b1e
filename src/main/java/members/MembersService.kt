package members

/** The backend's members. */
interface MembersService
