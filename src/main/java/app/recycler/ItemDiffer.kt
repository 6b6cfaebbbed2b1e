/*
 * Decides, given both positions, whether an old and a new item are the same row and whether its
 * content is unchanged.
 */
package app.recycler

interface ItemDiffer<VM : HasViewModel> {
    fun areItemsTheSame(oldItemPosition: Int, oldItem: VM, newItemPosition: Int, newItem: VM): Boolean

    fun areContentsTheSame(oldItemPosition: Int, oldItem: VM, newItemPosition: Int, newItem: VM): Boolean
}
