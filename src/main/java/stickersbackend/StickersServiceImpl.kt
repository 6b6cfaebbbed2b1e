package stickersbackend

import stickersservice.StickersService
import uk.co.valroro.disciple.backend.service.stickers.StickersServiceRetrofit

/** StickersService over HTTP. */
class StickersServiceImpl(stickersServiceRetrofit: StickersServiceRetrofit) : StickersService by stickersServiceRetrofit
