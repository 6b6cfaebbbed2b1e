package giphyservice

/** The backend's GIF search that comments attach from. Nothing in the build calls it yet. */
interface GiphyService
