package music

import musicservice.MusicService

class MusicRepositoryImpl(private val musicService: MusicService) : MusicRepository
