package pubnubbackend

import pubnubservice.PubNubService
import uk.co.valroro.disciple.backend.service.pubnub.PubNubServiceRetrofit

/** PubNubService over HTTP. */
class PubNubServiceImpl(pubNubServiceRetrofit: PubNubServiceRetrofit) : PubNubService by pubNubServiceRetrofit
