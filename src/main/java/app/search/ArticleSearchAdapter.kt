/*
 * Endless list adapter for article search results. Content elements get the article layout and
 * every other element gets the header layout, with the layout resource id doubling as the view
 * type.
 */
package app.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.adapters.EndlessListAdapter
import app.search.ContentItem
import uk.co.valroro.adapter.BaseEndlessListViewHolder2
import uk.co.valroro.lippert.R

class ArticleSearchAdapter(val articleClick: (ContentItem) -> Unit) : EndlessListAdapter<ListElement, Void>(
    headerLayoutResId = R.layout.item_search_header,
    loadingLayoutResId = R.layout.shimmer_item_friends_and_followings,
    rowLayoutResId = R.layout.item_search_member
) {

    /**
     * The layout ids serve as view types, so inflateView can inflate viewType directly.
     */
    private val articleViewType = R.layout.item_search_article
    private val headerViewType = R.layout.item_search_header

    /**
     * Any view type other than the article one, the header included, gets a LabelViewHolder.
     */
    override fun createHolder(view: View, viewType: Int): BaseEndlessListViewHolder2<ListElement, Void> =
        if (viewType == articleViewType) ContentViewHolder(view, articleClick) else LabelViewHolder(
            view
        )

    override fun getViewType(position: Int): Int =
        if (items()[position] is ListElement.ContentElement) articleViewType else headerViewType

    override fun inflateView(context: Context, viewType: Int, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(viewType, parent, false)
}
