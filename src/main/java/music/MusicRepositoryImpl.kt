package music

import javax.inject.Inject

class MusicRepositoryImpl @Inject constructor() : MusicRepository
