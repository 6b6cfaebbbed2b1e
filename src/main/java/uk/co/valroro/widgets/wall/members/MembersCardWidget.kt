/*
 * Shows a members card made of a title with the member count, a RecyclerView of members and an
 * optional see-all link. bind detaches any earlier view model and then observes the new one's
 * members LiveData, so each emission runs setMembers. Adapter taps and see-all clicks call
 * openMembers on the bound view model, passing the title text read at click time. Views are looked
 * up through findCachedView, which keeps each found view by id.
 */
package uk.co.valroro.widgets.wall.members

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import avatars.AvatarViewModel
import extensions.applyTextColor
import extensions.debounceClicks
import memberscard.MembersCardAdapter
import memberscard.MembersCardData
import uk.co.valroro.widgets.wall.members.OpenMembersData
import memberscard.MembersCardListener
import memberscard.MembersCardViewModel
import app.mvvm.Bindable
import uk.co.valroro.domain.members.list.MembersFragment
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView

class MembersCardWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Bindable<MembersCardViewModel> {

    //region Private API
    private val membersObserver: Observer<MembersCardData> =
        Observer { setMembers(it) }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Callbacks go through vm?, so taps made while no view model is bound are dropped.
     */
    private val adapter = MembersCardAdapter(object : MembersCardListener {
        override fun onOpenMembers(sharedId: String?, type: MembersFragment.MemberType) {
            vm?.openMembers(
                OpenMembersData(
                    sharedId,
                    (findCachedView(R.id.title) as DTextView).text.toString(),
                    type
                )
            )
        }

        override fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) {
            this@MembersCardWidget.vm?.onAvatarClicked(avatarWidgetVm)
        }
    })
    //endregion

    //region Public API
    override var vm: MembersCardViewModel? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.wall_widget_members_card, this, true)
        (findCachedView(R.id.membersRecycler) as RecyclerView).adapter = adapter
    }

    override fun unbind() {
        vm?.members()?.removeObserver(membersObserver)

        vm = null
    }

    override fun bind(lifecycleOwner: LifecycleOwner, vm: MembersCardViewModel) {
        // Unbinding first removes the observer from the previous view model, so the widget never
        // listens to two at once.
        unbind()

        adapter.setLifecycleOwner(lifecycleOwner)
        adapter.notifyDataSetChanged()

        this.vm = vm

        vm.members()?.observe(lifecycleOwner, membersObserver)
    }

    fun setMembers(data: MembersCardData) {
        (findCachedView(R.id.title) as DTextView).text = context.getString(data.titleRes, data.membersCount)
        (findCachedView(R.id.seeAll) as DTextView).visibility = if (!data.showSeeAll) View.GONE else View.VISIBLE

        adapter.submitMembers(data.members)

        (findCachedView(R.id.seeAll) as DTextView).debounceClicks {
            vm?.openMembers(
                OpenMembersData(
                    data.sharedId,
                    (findCachedView(R.id.title) as DTextView).text.toString(),
                    data.memberType
                )
            )
        }
    }

    fun setUsernameColor(color: Int) {
        adapter.setUsernameColor(color)
        // The full data set is invalidated so that rows already on screen redraw with the new
        // colour.
        adapter.notifyDataSetChanged()
    }
    //endregion

    //region Util
    fun findCachedView(idRes: Int): View? {
        return viewCache.getOrPut(idRes) {
            // For a missing id, the return exits findCachedView itself with null, so nothing is
            // stored and the next call searches again.
            findViewById<View?>(idRes) ?: return null
        }
    }
    //endregion

    fun setSeeAllTextColor(color: Int) {
        (findCachedView(R.id.seeAll) as DTextView).applyTextColor(color)
    }

    fun setTitleTextColor(color: Int) {
        (findCachedView(R.id.title) as DTextView).applyTextColor(color)
    }
}
