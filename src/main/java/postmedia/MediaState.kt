package postmedia

import media.MediaViewModel

/** A post's pictures and videos as its media list shows them; dots under them when there are several. */
data class MediaState(val items: List<MediaViewModel>, val showDots: Boolean = items.size > 1)
