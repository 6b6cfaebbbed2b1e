package hashtagsbackend

import hashtagsservice.HashtagsService
import uk.co.valroro.disciple.backend.service.hashtags.HashtagsServiceRetrofit

/** HashtagsService over HTTP. */
class HashtagsServiceImpl(hashtagsServiceRetrofit: HashtagsServiceRetrofit) : HashtagsService by hashtagsServiceRetrofit
