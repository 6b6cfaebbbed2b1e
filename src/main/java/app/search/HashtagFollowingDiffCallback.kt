package app.search

import androidx.recyclerview.widget.DiffUtil
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem

/** The followed hashtags' strip, before and after a change: a tag is the same by its text. */
class HashtagFollowingDiffCallback(private val old: List<HashtagItem>, private val new: List<HashtagItem>) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition].text == new[newItemPosition].text

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition] == new[newItemPosition]
}
