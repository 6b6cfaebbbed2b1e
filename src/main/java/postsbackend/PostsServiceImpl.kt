package postsbackend

import postsservice.PostsService
import uk.co.valroro.disciple.backend.service.posts.PostsServiceRetrofit

/** PostsService over HTTP. */
class PostsServiceImpl(postsServiceRetrofit: PostsServiceRetrofit) : PostsService by postsServiceRetrofit
