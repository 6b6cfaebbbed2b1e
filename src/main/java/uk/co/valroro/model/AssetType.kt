package uk.co.valroro.model

/** What a comment is written on: a post, an archive file (an article) or a comment. */
enum class AssetType { posts, files, comments }
