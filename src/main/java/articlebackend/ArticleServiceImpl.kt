package articlebackend

import articleservice.ArticleService
import uk.co.valroro.disciple.backend.service.article.ArticleServiceRetrofit

/** ArticleService over HTTP. */
class ArticleServiceImpl(articleServiceRetrofit: ArticleServiceRetrofit) : ArticleService by articleServiceRetrofit
