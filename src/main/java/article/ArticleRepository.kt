package article

import articleservice.ArticleService

/** The community's articles. Nothing in the build asks it for anything yet. */
interface ArticleRepository

class ArticleRepositoryImpl(private val articleService: ArticleService) : ArticleRepository
