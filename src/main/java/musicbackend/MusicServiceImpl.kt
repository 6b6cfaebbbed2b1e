package musicbackend

import musicservice.MusicService
import uk.co.valroro.disciple.backend.service.music.MusicServiceRetrofit

/** MusicService over HTTP. */
class MusicServiceImpl(musicServiceRetrofit: MusicServiceRetrofit) : MusicService by musicServiceRetrofit
