/*
 * Backs an endless list of wall items (a header, comments and load-more rows) with a differ and a
 * view-type mapping. getItemViewType maps each WallItem subtype to a number from 1 to 5, and
 * createItemViewHolder builds the matching widget for that number, so the two numberings must stay
 * in step. The differ first matches items by id and class, then applies a check of state or counts
 * for each type.
 */
package uk.co.valroro.domain.post.adapter

import android.view.ViewGroup
import app.comment.WallItem
import app.comment.WidgetViewHolder
import app.comment.view.WallWidget
import app.comments.input.CommentFooterView
import app.comments.input.CommentWidget
import app.comments.input.LoadMoreCommentsView
import app.comments.input.LoadMoreRepliesView
import app.recycler.ItemDiffer
import app.recycler.ViewWrapper
import app.recycler.WrapperViewHolder
import uk.co.valroro.widgets.list.BasicEndlessVMWrapList

class CommentEndlessList : BasicEndlessVMWrapList<ViewWrapper, WallItem>(differ = object : ItemDiffer<WallItem> {
	/**
	 * Because mutable comment state is compared here, a comment whose text state, reply
	 * visibility, toggle value or loading value changes is reported as a different item, not just
	 * as changed content.
	 */
	override fun areItemsTheSame(oldPosition: Int, oldItem: WallItem, newPosition: Int, newItem: WallItem): Boolean {
		val sameId = oldItem.item.id == newItem.item.id
		val sameClass = oldItem::class.java == newItem::class.java
		
		// Type-specific checks only run once both items are known to share a class
		return sameId && sameClass &&
				(oldItem::class.java != WallItem.CommentItem::class.java || areMediaItemsEqual(oldItem as WallItem.CommentItem, newItem as WallItem.CommentItem)) &&
				(oldItem::class.java != WallItem.PreviousCommentsItem::class.java || areRepliesCountsEqual(oldItem as WallItem.PreviousCommentsItem, newItem as WallItem.PreviousCommentsItem)) &&
				(oldItem::class.java != WallItem.NextCommentsItem::class.java || areVotesCountsEqual(oldItem as WallItem.NextCommentsItem, newItem as WallItem.NextCommentsItem))
	}
	
	override fun areContentsTheSame(oldPosition: Int, oldItem: WallItem, newPosition: Int, newItem: WallItem): Boolean {
		return when {
			(oldItem is WallItem.HeaderItem && newItem is WallItem.HeaderItem) -> true
			(oldItem is WallItem.CommentItem && newItem is WallItem.CommentItem) -> {
				// Comments with equal ids always report equal contents, so their changes are
				// caught only by areItemsTheSame. Headers always report equal contents, and other
				// types fall back to equals.
				oldItem.item.id == newItem.item.id
			}
			else -> newItem == oldItem
		}
	}
	
	
	fun areMediaItemsEqual(oldItem: WallItem.CommentItem, newItem: WallItem.CommentItem): Boolean {
		val oldData = oldItem.commentData
		val newData = newItem.commentData

		val areTextTheSame = oldData.paragraphVm.state == newData.paragraphVm.state
		val areRepliesTheSame = oldData.repliesVisibility == newData.repliesVisibility
		// Compares the current values held at diff time, not the holders themselves.
		val isTogglingRepliesTheSame = oldData.toggleEvents.value == newData.toggleEvents.value
		val isLoadingVisibilityTheSame = oldData.loadingVisible.value == newData.loadingVisible.value

		return areTextTheSame && areRepliesTheSame && isTogglingRepliesTheSame && isLoadingVisibilityTheSame
	}
	
	/**
	 * Load-more rows keep their identity only while their count is unchanged.
	 */
	fun areVotesCountsEqual(oldItem: WallItem.NextCommentsItem, newItem: WallItem.NextCommentsItem) = oldItem.nextCommentsWidgetVM.count == newItem.nextCommentsWidgetVM.count
	fun areRepliesCountsEqual(oldItem: WallItem.PreviousCommentsItem, newItem: WallItem.PreviousCommentsItem) = oldItem.previousCommentsWidgetVM.count == newItem.previousCommentsWidgetVM.count
}) {
	override fun createItemViewHolder(parent: ViewGroup, viewType: Int): WrapperViewHolder {
		return when (viewType) {
			// The header widget has resetParagraphType applied once, when it is created.
			1 -> WrapperViewHolder(WidgetViewHolder(WallWidget(parent.context).apply { resetParagraphType() }))
			2 -> WrapperViewHolder(WidgetViewHolder(CommentFooterView(parent.context)))
			3 -> WrapperViewHolder(WidgetViewHolder(LoadMoreCommentsView(parent.context)))
			4 -> WrapperViewHolder(WidgetViewHolder(LoadMoreRepliesView(parent.context)))
			// Unknown view types fall back to a CommentWidget, just like type 5.
			5 -> WrapperViewHolder(WidgetViewHolder(CommentWidget(parent.context)))
			else -> WrapperViewHolder(WidgetViewHolder(CommentWidget(parent.context)))
		}
	}
	
	override fun getItemViewType(position: Int): Int {
		val viewModel = getItems()[position]
		
		// The when has no else branch, so a new WallItem subtype needs a number here and a branch
		// in createItemViewHolder.
		return when (viewModel) {
			is WallItem.HeaderItem -> 1
			is WallItem.PreviousCommentsItem -> 2
			is WallItem.NextCommentsItem -> 3
			is WallItem.NextRepliesItem -> 4
			is WallItem.CommentItem -> 5
		}
	}

	companion object
}
