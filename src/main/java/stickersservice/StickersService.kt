package stickersservice

/** The backend's stickers that comments attach. Nothing in the build calls it yet. */
interface StickersService
