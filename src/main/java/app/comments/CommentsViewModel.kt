/*
 * Backs the comments screen for one post or article. It asks CommentsRepositoryV2 to load, page,
 * add, edit and delete comments, and turns each list the repository emits into WallItem rows that
 * it publishes through commentsState. The init block subscribes to the repository's comment,
 * loading and error streams and to the comment and login buses, so they are in place before load()
 * starts the first fetch. Repository work started here is added to trash, which onCleared
 * disposes. lastEvent carries a just-posted or edited comment from the bus handler to the next
 * list emission, which scrolls to that comment and then clears it.
 */
package app.comments

import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import android.app.Application
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.MutableLiveData

import app.account.AccountRepository
import eventbus.BusEvent
import eventbus.DiscipleEventBus
import app.bus.LoginEvent
import app.bus.RxBus
import postscache.PostsV2Cache as AccountStoreProxy
import app.comment.WallItem
import app.comment.view.WallWidgetController
import app.comment.view.WallWidgetVM
import app.comments.input.CommentLoadState
import app.comments.input.CommentViewModel
import app.comments.input.NextCommentsController
import app.comments.input.NextCommentsViewModel
import app.comments.input.NextRepliesController
import app.comments.input.NextRepliesViewModel
import app.comments.input.ReplyThread
import app.comments.input.ReplyThreadController
import app.comments.repository.CommentListItem
import app.comments.repository.CommentsRepositoryV2
import events.Event
import haptics.HapticFeedback
import app.host.CommentHost
import app.layout.ScreenSizes
import app.livedata.mutableLiveDataOf
import app.model.CommentState
import app.navigation2.WallActionsHandler
import app.posts.PostRepository
import app.posts.WallPost
import app.subscription.SubscriptionStatus
import app.subscription.SubscriptionVM
import app.viewmodel.MessageHost
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.lippert.R
import actionbar.ActionBarConfig
import app.posts.settings
import androidx.lifecycle.MediatorLiveData
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.lib.androidx.lifecycle.SingleUseEvent

/**
 * commentType says whether postId names a post or an article. A non-null startCommentId makes the
 * first load centre on that comment. depth and expandRepliesFlag go to every row, and allowReplies
 * gates replying together with the post's own reply setting.
 */
class CommentsViewModel(
    private val context: Application,
    private val analyticsEventsFacade: AnalyticsEventsFacade,
    private val postCache: AccountStoreProxy,
    private val heptic: HapticFeedback,
    private val discipleEventBus: DiscipleEventBus,
    private val postsRepository: PostRepository,
    private val accountRepository: AccountRepository,
    private val commentsRepositoryV2: CommentsRepositoryV2,
    private val postId: Long,
    private val depth: Int,
    private val allowReplies: Boolean,
    private val commentType: CommentType,
    initialState: String?,
    private val startCommentId: String?,
    private val expandRepliesFlag: Boolean,
    private val subscriptionVM: SubscriptionVM
) : ViewModel(), MessageHost, CommentHost, CommentCallbacks {

    /**
     * The comments screen's arguments: the post (or article) and the comment to show, the screen's
     * title and text colour, and what the view model works with.
     */
    constructor(
        postId: Long, commentId: String?, type: CommentType, title: String, postTextColor: Int,
        postsRepository: PostRepository, commentsRepository: CommentsRepositoryV2, postsCache: AccountStoreProxy,
        appRepository: uk.co.valroro.disciple.core.repository.app.AppRepository, discipleEventBus: DiscipleEventBus,
        subscriptionVM: SubscriptionVM, analyticsEventsFacade: AnalyticsEventsFacade, haptic: HapticFeedback,
        context: Application, accountRepository: AccountRepository
    ) : this(context, analyticsEventsFacade, postsCache, haptic, discipleEventBus, postsRepository, accountRepository,
        commentsRepository, postId, 0, true, type, null, commentId, false, subscriptionVM)

    /**
     * Receives posted-comment and author-click callbacks; it is set through
     * setEditCommentFragment, and while it is null those callbacks are dropped.
     */
    var listener: CommentBase? = null
    override val message = MutableLiveData<CommentHost.HostMessage>()
    /**
     * Holds every subscription and repository disposable made here until onCleared disposes them
     * together.
     */
    override var trash = CompositeDisposable()

    override fun onCleared() {
        trash.dispose()
        super.onCleared()
    }

    /**
     * Comment ids the list should scroll to, fed by showMessage and by posted or edited comments;
     * it is exposed as scrollTarget.
     */
    val commentIdRelay: PublishSubject<String> = PublishSubject.create()
    /**
     * Emits true when the header post's comment action is clicked; it is exposed as editCancelled.
     */
    val wallShownRelay: PublishSubject<Boolean> = PublishSubject.create()

    val commentsState = MutableLiveData<CommentsState>()
    /**
     * Each state change wraps selectedId in a new Event, so the same id repeated is delivered
     * again.
     */
    val commentTextState: LiveData<Event<String?>> = commentsState.map { Event(it.selectedId) }
    val loading = MutableLiveData<Boolean>()
    /**
     * True when the comment bar should be open: it is set from the post's commentsClosed flag on
     * each header bind, or to true for articles. isPosting, onRepliesVisible and commentBarVisible
     * all read it.
     */
    val submittingState = MutableLiveData<Any>()
    /**
     * Starts from initialState and is replaced from the header widget's key each time the post is
     * bound.
     */
    val headerState: MutableLiveData<CommentState> = mutableLiveDataOf(CommentState.from(initialState))
    val subscriptionState: LiveData<SubscriptionStatus> = subscriptionVM.status
    /**
     * Set by the bus handler and read once, then cleared, by the next emission in observeComments.
     */
    var lastEvent: BusEvent? = null

    /**
     * Handles the header post's actions: a comment click signals wallShownRelay, and opening the
     * post does nothing.
     */
    val wallWidget: WallActionsHandler = object : WallActionsHandler(analyticsEventsFacade, postCache, subscriptionVM, message, { this@CommentsViewModel }, postsRepository, accountRepository, true, null, "") {
        override fun onCommentClicked(wallWidgetVM: WallWidgetVM, comment: Long) {
            wallShownRelay.onNext(true)
        }

        override fun onOpenPost(wallWidgetVM: WallWidgetVM) {
        }
    }
    
    /**
     * The single header widget; toPostItem rebinds it on every emission, and its postSettings feed
     * reply and option flags to the rows in toCommentItem.
     */
    private val postWidget: WallWidgetVM = WallWidgetVM(postId.toString(), false, heptic, wallWidget, context)
    val commentsWidget: CommentItemBinder = CommentItemBinder(context, postId, postCache, commentsRepositoryV2, accountRepository, subscriptionVM, this, this)
    /**
     * The paging controllers only start repository loads; the resulting rows arrive later through
     * the comments() stream.
     */
    private val previousCommentsWidget: ReplyThreadController = object : ReplyThreadController {
        override fun onThreadRequested(previousCommentsWidgetVM: ReplyThread) {
            commentsRepositoryV2.loadPreviousComments().addTo(trash)
        }
    }
    private val nextCommentsWidget: NextCommentsController = object : NextCommentsController {
        override fun onLoadMoreComments(nextCommentsWidgetVM: NextCommentsViewModel) {
            commentsRepositoryV2.loadNextComments().addTo(trash)
        }
    }
    private val nextRepliesWidget: NextRepliesController = object : NextRepliesController {
        override fun onLoadMoreReplies(nextRepliesWidgetVM: NextRepliesViewModel) {
            // Pages one comment's replies using the cursor carried by that row.
            commentsRepositoryV2.loadNextReplies(nextRepliesWidgetVM.commentId, nextRepliesWidgetVM.cursor).addTo(trash)
        }
    }

    /**
     * Marks the list as loading and starts a fresh load; loading is turned back off by the values
     * observeLoaded receives from the repository.
     */
    fun refreshComments() {
        loading.postValue(true)
        val observable = when (commentType) {
            CommentType.POST -> commentsRepositoryV2.loadComments(postId.toString(), true)
            CommentType.ARTICLE -> commentsRepositoryV2.loadArticleComments(postId.toString())
        }
        observable.addTo(trash)
    }

    override fun cancel() {
        refreshComments()
    }

    override fun getCommentId(): Long = postId

    override fun onCommentEdit(comment: CommentViewModel) {
        commentsRepositoryV2.editComment(comment.id)
    }

    override fun onCommentPosted(parentId: String?, commentId: String, text: CharSequence?, mentions: List<Long>) {
        listener?.onCommentPosted(parentId, commentId, text, mentions)
    }

    /**
     * Deletes the comment: the row shows a loader until the list re-emits without it. A reply
     * needs its parent id, while a top-level deletion is subscribed here.
     */
    override fun bindPost(comment: CommentViewModel) {
        val disposable: Disposable
        comment.loadState = CommentLoadState.LOADER
        if (comment.parentId != null) {
            disposable = commentsRepositoryV2.deleteReply(comment.id, comment.parentId!!)
        } else {
            disposable = commentsRepositoryV2.deleteComment(comment.id).subscribe()
        }
        disposable.addTo(trash)
    }

    /**
     * Treats message as a comment id: the matching row's selection is set to the error flag, the
     * list is reposted with that id selected, and a non-null id is also sent to scroll to.
     */
    override fun showMessage(message: String?, error: Boolean) {
        val comments = commentsState.getValue()?.items
        if (comments != null) {
            val itemList = comments.map { comment ->
                if (comment is WallItem.CommentItem && message == comment.comment.id) {
                    comment.comment.setSelected(error)
                }
                comment
            }
            commentsState.postValue(CommentsState(itemList, message))
            if (message != null) {
                commentIdRelay.onNext(message)
            }
        }
    }

    /**
     * Example: with totalCount 25 and visibleReplies 0, ten replies are shown; with visibleReplies
     * 3, three are shown; with totalCount 4, four are shown.
     */
    private fun toCommentItem(entry: CommentListItem.Comment): WallItem {
        val post = entry.comment
        val comment = post.replies
        // At most 10 replies are shown unless the entry asks for a specific number
        val size = if (comment.totalCount > 10) 10 else comment.totalCount
        // 1 for a reply (it has a parent), 0 for a top-level comment.
        val authorIsMember = if (post.parent == null) 0 else 1
        // Replying needs both the post's setting and this screen's allowReplies.
        val isReplyable = postWidget.postSettings.repliesEnabled && allowReplies
        val item = WallItem.CommentItem(CommentViewModel(context, post.id, heptic, depth, false, commentsWidget))
        item.comment.bind(post, entry.repliesCursor, if (entry.visibleReplies != 0) entry.visibleReplies else size, entry.hasMoreReplies, authorIsMember, postWidget.postSettings.commentOptions, isReplyable, expandRepliesFlag)
        return item
    }

    /**
     * Runs on the main thread through observeComments, which the setValue calls below require.
     */
    private fun toPostItem(post: WallPost): WallItem {
        val width = ScreenSizes.of(context).widthFor("post_detail")
        WallWidgetController.bind(postWidget, width, post, depth, true, true, true, true)
        submittingState.setValue(!post.settings.commentsClosed)
        headerState.setValue(CommentState.from(postWidget.commentStateKey))
        return WallItem.HeaderItem(postWidget)
    }

    /**
     * Loads only when the list holds at most the header and no load is running. For example, a
     * list holding just the post item still loads, while a header plus one comment returns early.
     */
    fun loadCommentsIfEmpty() {
        val comments = commentsState.getValue()?.items
        val itemList = ArrayList<WallItem>(comments ?: ArrayList<WallItem>())
        if (itemList.size > 1) return
        if (loading.getValue() == true) return

        when (commentType) {
            CommentType.POST -> {
                // Opening at a given comment loads the comments around it instead of the first
                // page.
                if (startCommentId != null) {
                    loading.postValue(true)
                    commentsRepositoryV2.loadCommentsAround(postId.toString(), startCommentId).addTo(trash)
                } else {
                    commentsRepositoryV2.loadComments(postId.toString(), false).addTo(trash)
                }
            }
            CommentType.ARTICLE -> {
                commentsRepositoryV2.loadArticleComments(postId.toString()).addTo(trash)
                // For articles this makes onRepliesVisible return true. Posted, so the comment bar
                // opens once the screen is resumed (it opens for a resumed screen only).
                submittingState.postValue(true)
            }
        }
    }

    fun trackPostView() {
        analyticsEventsFacade.postDetailView(postId.toString())
    }

    /**
     * Only posted comments for this post are applied. A queued post shows an "uploading shortly"
     * message and leaves the list unchanged; otherwise the event is remembered so the next
     * emission scrolls to it.
     */
    private fun observeCommentEvents() {
        discipleEventBus.event
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { it.printStackTrace() }, onNext = { event ->
                if (event is BusEvent.CommentPosted) {
                    if (postId.toString() != event.postId) {
                        return@subscribeBy
                    }
                    if (event.isQueued) {
                        message.setValue(CommentHost.HostMessage.Text(context.getString(R.string.comment_uploading_shortly)))
                        return@subscribeBy
                    }
                    lastEvent = event
                    commentsRepositoryV2.addComment(event.comment)
                } else if (event is BusEvent.CommentEdited) {
                    lastEvent = event
                    commentsRepositoryV2.updateComment(event.comment)
                }
            })
            .addTo(trash)
    }

    /**
     * Any login reloads the list.
     */
    private fun observeLoginEvents() {
        RxBus.listen(LoginEvent::class.java)
            .subscribeBy(onError = { it.printStackTrace() }, onNext = { refreshComments() })
            .addTo(trash)
    }

    /**
     * Maps every repository item to its row. The comment matching selectedId is highlighted, and
     * each paging row gets a widget that calls back into the controllers above.
     */
    private fun observeComments() {
        commentsRepositoryV2.comments()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { it.printStackTrace() }, onNext = { result ->
                val items = result.items.map { item ->
                    when (item) {
                        is CommentListItem.Post -> toPostItem(item.post)
                        is CommentListItem.Comment -> {
                            val commentItem = toCommentItem(item)
                            if (commentItem.id == result.selectedId) {
                                (commentItem as WallItem.CommentItem).comment.setHighlighted(true)
                            }
                            commentItem
                        }
                        is CommentListItem.NextReplies -> {
                            val widget = NextRepliesViewModel(nextRepliesWidget, item.count, item.commentId, item.cursor)
                            widget.update()
                            WallItem.NextRepliesItem(widget)
                        }
                        is CommentListItem.NextComments -> {
                            val widget = NextCommentsViewModel(nextCommentsWidget, item.count)
                            widget.update()
                            WallItem.NextCommentsItem(widget)
                        }
                        is CommentListItem.PreviousComments -> {
                            val widget = ReplyThread(previousCommentsWidget, item.count)
                            widget.update()
                            WallItem.PreviousCommentsItem(widget)
                        }
                    }
                }
                commentsState.postValue(CommentsState(items, result.selectedId))
                // Scroll to the comment that was just posted (top level only) or edited
                val event = lastEvent
                if (event != null) {
                    // Only a posted top-level comment is scrolled to; a posted reply is not.
                    if (event is BusEvent.CommentPosted) {
                        if (event.comment.parent == null) {
                            commentIdRelay.onNext(event.comment.id)
                        }
                    } else if (event is BusEvent.CommentEdited) {
                        commentIdRelay.onNext(event.comment.id)
                    }
                }
                lastEvent = null
            })
            .addTo(trash)
    }

    private fun observeLoaded() {
        commentsRepositoryV2.loading()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { it.printStackTrace() }, onNext = { loading.postValue(it) })
            .addTo(trash)
    }

    /**
     * Errors without a message fall back to the generic error text.
     */
    private fun observeErrors() {
        commentsRepositoryV2.onError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { it.printStackTrace() }, onNext = { error ->
                var text = error.message
                if (text == null) {
                    text = context.getString(R.string.error_generic)
                }
                message.setValue(CommentHost.HostMessage.Text(text))
                Log.e(TAG, "Comments received an error", error)
            })
            .addTo(trash)
    }

    override fun onCommentAuthorClicked(firstName: String?, authorId: Long, commentId: Long, author: String) {
        listener?.onCommentAuthorClicked(firstName, authorId, commentId, author)
    }

    /**
     * Replies are visible whenever the comment bar is open.
     */
    override fun onRepliesVisible(): Boolean {
        return submittingState.getValue() == true
    }

    /**
     * Starts every subscription when the view model is constructed; loading itself waits for
     * load().
     */
    init {
        observeLoginEvents()
        observeComments()
        observeLoaded()
        observeErrors()
        observeCommentEvents()
    }

    override fun isPosting(): Boolean = submittingState.getValue() == true

    /** After a comment was deleted: the comments load again, without it. */
    override fun bindComment(viewModel: CommentViewModel) = refreshComments()

    /**
     * Loads the next page of this comment's replies from its nextPageUrl, passing an empty cursor
     * when that is null.
     */
    override fun loadReplies(viewModel: CommentViewModel) {
        commentsRepositoryV2.loadNextReplies(viewModel.id, viewModel.nextPageUrl.orEmpty()).addTo(trash)
    }

    // The comments screen's names (CommentsFragmentV2): what it loads, shows and hands on.

    val feedController: WallActionsHandler get() = wallWidget
    val state: LiveData<CommentsState> get() = commentsState
    val refreshing: LiveData<Boolean> get() = loading
    val actionBarConfig: LiveData<ActionBarConfig> = MutableLiveData(ActionBarConfig(context.getString(R.string.comments), LeftIconMode.BACK))
    val subscriptionEvents: LiveData<comments.CommentEvent> = subscriptionVM.events().map { it.peekContent() }
    val commentBarVisible: LiveData<Boolean> = submittingState.map { it == true }
    val editCancelled: io.reactivex.Observable<Boolean> get() = wallShownRelay
    val scrollTarget: io.reactivex.Observable<String> get() = commentIdRelay
    /**
     * Emits only when a state carries a selectedId; a state without one leaves the previous value
     * unchanged.
     */
    val highlightedComment: LiveData<SingleUseEvent<String>> = MediatorLiveData<SingleUseEvent<String>>().apply {
        addSource(commentsState) { state -> state.selectedId?.let { value = SingleUseEvent(it) } }
    }

    /** What the rows ask the screen to open. */
    val actions = CommentActions(commentsWidget)

    /**
     * Loads only if needed, but records a post view on every call.
     */
    fun load() {
        loadCommentsIfEmpty()
        trackPostView()
    }

    fun reload() = refreshComments()

    /** Nothing runs between loads, so there is nothing to stop while the screen is away. */
    fun pause() = Unit

    /** The composer under the list, which the rows' replies and edits go to. */
    fun setEditCommentFragment(fragment: CommentBase?) {
        // The composer then receives posted-comment and author-click callbacks.
        listener = fragment
    }

    /**
     * The editing flag goes to showMessage as its error flag, so the edited row is selected while
     * editing and deselected afterwards.
     */
    fun setEditing(commentId: String, editing: Boolean) = showMessage(commentId, editing)

    companion object {
        private const val TAG = "CommentsFragmentV2VM"
    }
}
