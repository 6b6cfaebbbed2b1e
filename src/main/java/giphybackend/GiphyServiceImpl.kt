package giphybackend

import giphyservice.GiphyService
import uk.co.valroro.disciple.backend.service.giphy.GiphyServiceRetrofit

/** GiphyService over HTTP. */
class GiphyServiceImpl(giphyServiceRetrofit: GiphyServiceRetrofit) : GiphyService by giphyServiceRetrofit
