/*
 * View holder for one group row in the picker. It shows the group's name, member count, image or
 * placeholder, and a tick when its id matches the selected group. Clicks report the bound group to
 * onClick with 0, and are ignored before anything is bound. Because holders are reused,
 * bindCustomView resets the visibilities and selection on every bind before applying this group's
 * conditions.
 */
package app.groupselect

import android.app.Application
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import imageloader.ImageLoadMode
import images.ImageLoader
import resourceprovider.ResourceProvider
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.lippert.R
import app.widget.click

class GroupViewHolder(
        private val rootView: View,
        onClick: (Group?, Int) -> Unit
) : BaseEndlessListViewHolder2<Group, Void>(rootView) {

    private var selectedGroup: Group? = null

    private val resourceProvider: ResourceProvider =
        ResourceProvider(rootView.context.applicationContext as Application)

    private val itemName: TextView by lazy {
        itemView.findViewById<TextView>(R.id.item_group_name)
    }

    private val itemImage: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.item_group_image)
    }

    private val membersLayout: View by lazy {
        itemView.findViewById<View>(R.id.members_layout)
    }

    private val layoutTick: View by lazy {
        itemView.findViewById<View>(R.id.layout_tick)
    }

    private val membersLabel: TextView by lazy {
        itemView.findViewById<TextView>(R.id.members_label)
    }

    private val placeHolder: View by lazy {
        itemView.findViewById<View>(R.id.placeholder)
    }

    var boundGroup: Group? = null
        private set

    init {
        rootView.click {
            // Read at click time, so the callback gets the group bound most recently rather than
            // one captured at creation.
            val group = boundGroup
            if (group != null) {
                onClick(group, 0)
            }
        }
    }


    fun setSelectedGroup(group: Group?) {
        this.selectedGroup = group
    }


    override fun bindCustomView(element: Group, extra: Void?) {
        boundGroup = element
        if (element != null) {
            itemName.text = element.name
            membersLabel.text = resourceProvider.quantityText(
                    R.plurals.members, element.membersCount, R.string.members_header
            )
            // Cleared before either branch, so private groups, which load nothing, are also
            // cleared.
            ImageLoader.clear(itemImage)
            if (element.isPrivate) {
                itemImage.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            } else {
                itemImage.visibility = View.VISIBLE
                placeHolder.visibility = View.GONE
                ImageLoader.load(element.image?.versions, itemImage, ImageLoadMode.PLAIN)
            }

            // Defaults are restored here because a reused row may still carry the hidden members
            // line or tick from its previous group.
            membersLayout.visibility = View.VISIBLE
            layoutTick.visibility = View.GONE
            rootView.isSelected = false
            // The member line is hidden when the count is zero or the user is not a member, even
            // if the count is positive.
            if (element.membersCount == 0 || !element.isMember) {
                membersLayout.visibility = View.GONE
            }
            // Matched by id rather than by instance, so a different object for the same group is
            // still ticked.
            if (element.id == selectedGroup?.id) {
                layoutTick.visibility = View.VISIBLE
                rootView.isSelected = true
            }
        }
    }
}
