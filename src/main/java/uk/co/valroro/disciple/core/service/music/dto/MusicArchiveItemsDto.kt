package uk.co.valroro.disciple.core.service.music.dto

import archive.ArchiveItemDto

/** The archive's items of the music section (albums, or an album's tracks), each as the backend sends it. */
class MusicArchiveItemsDto(val items: List<ArchiveItemDto>)
