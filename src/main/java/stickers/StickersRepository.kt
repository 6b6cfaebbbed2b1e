package stickers

import stickersservice.StickersService

/** The stickers that a comment may attach. Nothing in the build asks it for anything yet. */
interface StickersRepository

class StickersRepositoryImpl(private val stickersService: StickersService) : StickersRepository
