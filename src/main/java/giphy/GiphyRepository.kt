package giphy

import giphyservice.GiphyService

/** The GIFs that a comment may attach. Nothing in the build asks it for anything yet. */
interface GiphyRepository

class GiphyRepositoryImpl(private val giphyService: GiphyService) : GiphyRepository
