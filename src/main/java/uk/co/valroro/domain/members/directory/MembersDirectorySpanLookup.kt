package uk.co.valroro.domain.members.directory

import androidx.recyclerview.widget.GridLayoutManager

/** The directory's grid: the header spans both columns, a member takes one. */
class MembersDirectorySpanLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int) = if (position == 0) 2 else 1
}
