package uk.co.valroro.disciple.core.repository.posts.model.entity

/** The address that shares a post with people outside the community. */
data class ShareLink(val url: String)
