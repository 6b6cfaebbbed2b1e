package uk.co.valroro.disciple.core.repository.giphy.model

/** A GIF that the GIF search found: its id, and the address of its picture. */
data class GifResult(val id: String, val image: String?)
