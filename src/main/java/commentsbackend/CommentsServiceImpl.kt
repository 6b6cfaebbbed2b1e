package commentsbackend

import commentsservice.CommentsService
import uk.co.valroro.disciple.backend.service.comments.CommentsServiceRetrofit

/** CommentsService over HTTP. */
class CommentsServiceImpl(commentsServiceRetrofit: CommentsServiceRetrofit) : CommentsService by commentsServiceRetrofit
