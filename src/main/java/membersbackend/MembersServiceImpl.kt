package membersbackend

import membersservice.MembersService
import uk.co.valroro.disciple.backend.service.members.MembersServiceRetrofit

/** MembersService over HTTP. */
class MembersServiceImpl(membersServiceRetrofit: MembersServiceRetrofit) : MembersService by membersServiceRetrofit
