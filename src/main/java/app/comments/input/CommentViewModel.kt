/*
 * Holds the UI state of one comment row. bindComment turns a CommentData into an ordered list of
 * section kinds and an immutable Comment snapshot. Later like, approval and replies changes
 * rebuild that snapshot through its builder. Every change goes through setState. Taps and events
 * from the child view-models, which take this object as listener, go to the optional
 * CommentCallbacks and do nothing when it is null.
 */
package app.comments.input

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import postmedia.MediaClickListener
import postmedia.PostMediaStore
import app.link.CommentLinkCallback
import app.link.CommentLinkState
import app.viewmodel.Identifiable
import app.platform.formatDate
import haptics.HapticFeedback
import theme.ThemeColors
import images.ImageLoader
import app.comment.view.WallComponent
import app.comment.view.bindLinks
import app.comment.view.bindParagraph
import io.reactivex.subjects.PublishSubject
import events.Event
import tj.CommentData
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.paragraph.ParagraphWidgetVM
import app.posts.DeepLinkPayload
import app.posts.MediaItem
import dotmenu.ContextMenuListener
import dotmenu.MenuItem2 as DotMenuItem
import dotmenu.DotMenuViewModel

class CommentViewModel(
    context: Application,
    id: String,
    heptic: HapticFeedback,
    val depth: Int,
    hideParagraphOnReplies: Boolean,
    private val callbacks: CommentCallbacks?
) : Identifiable, ContextMenuListener, CommentLinkCallback,
    MediaClickListener {

    val application = context
    private val commentId: String = id
    /**
     * This returns the constructor id, not the bound comment's id, so the row keeps one identity
     * across rebinds.
     */
    override val id: String get() = commentId

    private val haptics: HapticFeedback = heptic

    /**
     * This is null until the first setState. Until then the getters fall back to "Unknown", -1 or
     * null, and the updaters below do nothing.
     */
    private var currentState: Comment? = null

    var nextPageUrl: String? = null

    /**
     * Sections are always added in the order paragraph, links, images, sticker, and the list is
     * rebuilt from scratch on each bind.
     */
    val itemTypes = MutableLiveData<List<WallComponent>>()
    val popupMenu: DotMenuViewModel = DotMenuViewModel(this)
    val paragraphVm = ParagraphWidgetVM(callbacks)
    val linkVm = CommentLinkState(this)
    val imageListVm = PostMediaStore(this)
    val stickerText = MutableLiveData<String>()
    val loadingVisible = MutableLiveData<Boolean>()
    val toggleEvents = MutableLiveData<Event<Boolean>>()
    val actions: PublishSubject<Comment> = PublishSubject.create()
    val stateLiveData = MutableLiveData<Comment>()

    val authorName: String
        get() = currentState?.authorName() ?: "Unknown"

    val numericId: Long
        get() = currentState?.numericId() ?: -1

    val state: LiveData<Comment>
        get() = stateLiveData

    val repliesVisibility: RepliesVisibility?
        get() = currentState?.repliesVisibility()

    val avatarUrl: String?
        get() = currentState?.avatarUrl()

    init {
        paragraphVm.setHideOnReplies(hideParagraphOnReplies)
    }

    fun updateFlags(
        approved: Boolean? = null,
        liked: Boolean? = null,
        likesCount: Int? = null
    ) {
        // Each null argument keeps the current value, so updateFlags(liked = true) changes only
        // the liked flag.
        currentState?.let { currentState ->
            setState(currentState.toBuilder().withLikes(
                likesCount ?: currentState.likesCount(),
                liked ?: currentState.isLiked(),
                approved ?: currentState.isApproved()
            ).build())
        }
    }

    fun setRepliesVisibility(state: RepliesVisibility) {
        currentState?.let { currentState ->
            setState(
                currentState.toBuilder().withRepliesVisibility(state).build()
            )
        }
    }

    fun onReplyClicked() {
        callbacks?.onCommentEdit(this)
    }

    /** The like is shown on its way until the backend answers. */
    fun onLikeClicked() {
        updateFlags(approved = true)
        // With no bound state, the callback still fires, with false.
        callbacks?.onCommentLikeToggle(this, stateLiveData.getValue()?.isLiked() ?: false)
    }

    fun setStateWithHaptics(liked: Boolean, approved: Boolean? = null, likesCount: Int? = null) {
        // The haptic fires only for a like, before the flags change.
        if (liked) haptics.perform()
        updateFlags(approved = approved, liked = liked, likesCount = likesCount)
    }

    fun setState(data: Comment) {
        // The field is set first because setValue notifies active observers at once, and they may
        // read getters backed by it. setValue must run on the main thread.
        this.currentState = data
        stateLiveData.setValue(data)
    }

    fun bindComment(
        comment: CommentData,
        nextPageUrl: String?,
        positionInAdapter: Int,
        hideReplies: Boolean,
        nestingLevel: Int,
        currentUser: Boolean,
        showDateSeparator: Boolean,
        commentHideToggle: Boolean
    ) {
        this.nextPageUrl = nextPageUrl

        // The first match wins. For example, with replies not hidden and no URL, 3 replies gives
        // SHOW_REPLIES, 1 gives SHOW_ONE_REPLY, and 0 or a negative count gives NONE.
        val repliesState = when {
            hideReplies -> RepliesVisibility.NONE
            nextPageUrl != null -> RepliesVisibility.SHOW_MORE_REPLIES
            comment.stats().repliesCount() == 1 -> RepliesVisibility.SHOW_ONE_REPLY
            comment.stats().repliesCount() > 0 -> RepliesVisibility.SHOW_REPLIES
            else -> RepliesVisibility.NONE
        }

        val components = arrayListOf<WallComponent>()

        // A null or empty text adds no section and leaves paragraphVm as an earlier bind left it;
        // the other sections behave the same way.
        comment.paragraph().text()?.let { text ->
            if (text.isNotEmpty()) {
                components.add(WallComponent.PARAGRAPH)
                paragraphVm.bindParagraph(
                    ThemeColors.from(application).colorFor("post_detail"),
                    comment.paragraph(), depth
                )
            }
        }

        if (comment.links().isNotEmpty()) {
            components.add(WallComponent.LINKS)
            linkVm.bindLinks(comment.links())
        }

        // The section is added only when at least one URL is non-empty; if it is, the whole
        // comment is passed on.
        if (comment.images().isNotEmpty() && comment.images().any { it.url().isNotEmpty() }) {
            components.add(WallComponent.IMAGE_LIST)
            imageListVm.setComment(comment)
        }

        comment.sticker()?.let { sticker ->
            components.add(WallComponent.STICKER)
            stickerText.setValue(sticker.content())
        }
        // This is published before the new state, so list observers see the sections ahead of the
        // state change.
        itemTypes.setValue(components)

        val date = comment.stats().createdAt().formatDate(application)
        val edited = application.getString(R.string.comment_edited)
        // For example, with the separator on, a date of "2h" and an edited comment, this gives "·
        // 2h " followed by the edited label. With the separator off and no edit, it gives just
        // "2h".
        val separatorAndDate = "${if (showDateSeparator) "\u00b7 " else ""}$date${if (comment.stats().isEdited()) " $edited" else ""}"

        // The new snapshot replaces the old one, so flags changed earlier through updateFlags are
        // reset here.
        val newState = Comment(
            comment.getId(),
            comment.urn(),
            nestingLevel,
            ImageLoader.ContentKind.POST,
            comment.author().name(),
            comment.author().kind(),
            comment.author().getId().toLong(),
            comment.author().avatarUrl(),
            comment.paragraph().text() ?: "",
            separatorAndDate,
            comment.stats().likesCount(),
            comment.stats().isLiked(),
            false,
            repliesState,
            positionInAdapter,
            currentUser,
            showDateSeparator,
            commentHideToggle,
            comment.metadata()
        )
        setState(newState)
    }

    fun onRepliesTap() {
        callbacks?.onCommentOpen(this)
    }

    fun onCommentTap() {
        callbacks?.onCommentRemoved(numericId)
    }

    override fun onSubmit(linkWidgetVM: CommentLinkState) {
        callbacks?.onCommentAction(this, linkVm)
    }

    override fun onPrepareMenu(menu: DotMenuViewModel) {
        callbacks?.onCommentReaction(this, menu)
    }

    override fun onItemLongPress(
        activity: FragmentActivity,
        menu: DotMenuViewModel,
        item: DotMenuItem,
        liked: Boolean?,
        anchor: IntArray
    ) {
        callbacks?.onCommentShare(activity, this, menu, item, liked, anchor)
    }

    override fun onMediaClicked(postImageImageLink: DeepLinkPayload, allImages: List<MediaItem>, position: Int) {
        callbacks?.onImageSelected(this, allImages, position)
    }

    fun onViewMoreClick() {
        callbacks?.onCommentEdit(this)
    }

    fun emitToggleEvent(toggle: Boolean) = toggleEvents.setValue(Event(toggle))

    fun setLoadingVisible(visible: Boolean) = loadingVisible.setValue(visible)

    // The comments list's names: the row's replies asked for, its author tapped, its state.

    fun onShowRepliesClicked() {
        // LOADER is set before the request so the row changes at once. It stays until
        // setRepliesVisibility, loadState or a rebind replaces it, and it is skipped when no state
        // exists.
        setRepliesVisibility(RepliesVisibility.LOADER)
        callbacks?.onRepliesRequested(this)
    }

    fun onAuthorClicked() {
        // Without a bound state, this returns before calling back.
        callbacks?.onCommentRemoved(currentState?.authorId ?: return)
    }

    /** The comment that this one replies to; null for a comment on the post. */
    val parentId: String? get() = currentState?.replyToId

    /**
     * Reads as NONE when there is no state. A write before the first bind is lost.
     */
    var loadState: RepliesVisibility
        get() = currentState?.replyState ?: RepliesVisibility.NONE
        set(value) = setRepliesVisibility(value)

    fun bind(comment: CommentData, repliesCursor: String?, shownReplies: Int, repliesShown: Boolean, level: Int, likesEnabled: Boolean, canReply: Boolean, verified: Boolean) =
        bindComment(comment, repliesCursor, shownReplies, repliesShown, level, likesEnabled, canReply, verified)

    /** Picked out (being edited): the row is tinted. */
    fun setSelected(selected: Boolean) = setLoadingVisible(selected)

    /** Asked for (a notification's comment): the row flashes once. */
    fun setHighlighted(highlighted: Boolean) = emitToggleEvent(highlighted)

}
