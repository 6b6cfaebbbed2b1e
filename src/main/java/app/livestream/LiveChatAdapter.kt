/*
 * Lists live chat messages with one row layout, chosen once from bubbleStyle, and passes the
 * showAvailableSoon flag into the empty-state holder on every bind. In bubble style the item count
 * is computed here from the current resource, while plain style leaves counting to the base
 * adapter.
 */
package app.livestream

import android.annotation.SuppressLint
import resource.Resource
import app.adapter.BaseEndlessListAdapter
import app.livechat.LiveChatMessage
import uk.co.valroro.adapter.BaseEndlessListViewHolder
import uk.co.valroro.lippert.R

class LiveChatAdapter(private val bubbleStyle: Boolean):
    BaseEndlessListAdapter<LiveChatMessage>(
        emptyLayoutId = R.layout.list_live_chat_empty to EmptyChatViewHolder::class,
        listOfLayoutIdToViewHolder = listOf((if(bubbleStyle)R.layout.item_chatmessage_bubble else R.layout.item_chatmessage) to LiveChatMessageViewHolder::class)
    ) {
    private var showAvailableSoon: Boolean = false
    override fun onBindViewHolder(holder: BaseEndlessListViewHolder<*>, position: Int) {
        val emptyHolder = holder as? EmptyChatViewHolder
        // bubbleStyle is passed as hidden, so a bubble list keeps its empty row but shows neither
        // image nor message.
        emptyHolder?.updateEmptyState(showAvailableSoon, bubbleStyle)
        super.onBindViewHolder(holder, position)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setShowAvailableSoon (availableSoon:Boolean){
        showAvailableSoon = availableSoon
        // Rebinds every row, so a visible empty holder picks up the new text.
        notifyDataSetChanged()
    }

    // Bubble chat has its empty state embedded in normal flow, so an empty list
    // still counts as one item
    override fun getItemCount():Int{
        return if(bubbleStyle){
            // Example: Success with no messages gives 1 row, Success with 3 messages gives 3, and
            // any other resource gives 0.
            when(val response = currentResource()){
                is Resource.Success->if(response.data.isEmpty()){1} else {response.data.size}
                else->0
            }
        } else {
            super.getItemCount()
        }
    }
}
