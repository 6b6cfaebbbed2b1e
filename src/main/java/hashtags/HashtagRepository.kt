package hashtags

import javax.inject.Inject
import javax.inject.Singleton

/** The hashtags that the member follows. */
@Singleton
class HashtagRepository @Inject constructor()
