package precardbackend

import uk.co.valroro.disciple.core.service.precard.PrecardService
import uk.co.valroro.disciple.backend.service.precard.PrecardServiceRetrofit

/** PrecardService over HTTP. */
class PrecardServiceImpl(precardServiceRetrofit: PrecardServiceRetrofit) : PrecardService by precardServiceRetrofit
