/*
 * Keeps the thread of one post or article in memory and republishes it to comments() as a flat
 * list of rows. load() resets the state when the target changes, then fetches the first page
 * together with the post header. Paging, reply loading and local changes then edit the lists and
 * call publish(), which rebuilds every row. Answers arrive on io threads, so each change to the
 * shared lists runs under the object's monitor, either through synchronized(this) or through
 * @Synchronized methods. create, edit, like, delete and report wrap the service in Either through
 * call(), and successful answers are applied to the lists.
 */
package commentsrepository

import app.comments.repository.CommentAnswer
import app.comments.repository.CommentListItem
import app.comments.repository.CommentsRepositoryV2
import app.comments.repository.CommentsResult
import app.comments.repository.LikeAnswer
import app.comments.repository.ReportCommentRequest
import app.posts.PostRepository
import app.posts.WallPost
import comments.Comment
import commentsservice.CommentRequestDto
import commentsservice.CommentsPageDto
import commentsservice.CommentsService
import commentsservice.ReportCommentDto
import either.Either
import either.fromRight
import eventbus.DiscipleEventBus
import friendrequests.EventTracker
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import model.CommentResult
import postscache.PostsV2Cache
import requests.UploadTokenDraft
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.service.posts.dto.UploadMediaFileResultDto
import upload.UploadListener
import upload.UploadedFiles
import uploadservice.UploadService

/**
 * The comments of the post or article that was loaded last, kept in order with the replies that
 * were opened; every change is sent to comments() as the whole list again.
 */
class CommentsRepositoryV2Impl(
    private val discipleEventBus: DiscipleEventBus,
    private val commentsService: CommentsService,
    private val uploadService: UploadService,
    private val postsRepositoryV2: PostRepository,
    private val postsV2Cache: PostsV2Cache,
    private val friendRequestsRepository: EventTracker,
    private val createImageVersion: (ImageVersions2, Float) -> ImageVersion2?
) : CommentsRepositoryV2 {

    /**
     * A BehaviorSubject, so a new subscriber gets the latest rows at once.
     */
    private val results = BehaviorSubject.create<CommentsResult>()
    /**
     * True from the start of load() until its request ends, whether it succeeds, fails or is
     * disposed.
     */
    private val loading = BehaviorSubject.createDefault(false)
    /**
     * A PublishSubject: late subscribers do not get earlier errors.
     */
    private val errors = PublishSubject.create<Throwable>()

    /**
     * Compared in load() with the new target to decide whether the held comments are cleared.
     */
    private var asset = "posts"
    private var assetId = ""
    /**
     * The first row when present; for articles it comes only from the cache.
     */
    private var post: WallPost? = null
    private val comments = mutableListOf<Comment>()
    /**
     * Opened replies keyed by parent comment id; a key present, even with an empty list, marks
     * that comment's replies as opened.
     */
    private val replies = mutableMapOf<String, MutableList<Comment>>()
    /**
     * The URL of each parent's next reply page; a null value or a missing key means no "more
     * replies" row.
     */
    private val replyCursors = mutableMapOf<String, String?>()
    /**
     * URLs of the pages beside the loaded ones, and how many comments they hold; a null URL hides
     * its row.
     */
    private var next: String? = null
    private var nextCount = 0
    private var previous: String? = null
    private var previousCount = 0
    /**
     * Sent with the rows as the selected comment: the comment loaded around, or the one being
     * edited.
     */
    private var selectedId: String? = null

    override fun comments(): Observable<CommentsResult> = results
    override fun loading(): Observable<Boolean> = loading
    override fun onError(): Observable<Throwable> = errors

    /**
     * Loads the post's comments from the start, with no comment to centre on.
     */
    override fun loadComments(postId: String, refresh: Boolean) = load("posts", postId, null)
    override fun loadArticleComments(articleId: String) = load("articles", articleId, null)
    override fun loadCommentsAround(postId: String, commentId: String) = load("posts", postId, commentId)

    @Synchronized
    private fun load(asset: String, id: String, around: String?): Disposable {
        if (asset != this.asset || id != assetId) {
            // Clearing only on a new target lets a reload of the same thread keep its rows until
            // the answer comes; the answer clears them anyway.
            comments.clear(); replies.clear(); replyCursors.clear(); post = null
        }
        this.asset = asset
        assetId = id
        // A plain load sets this to null, which also drops any edit selection.
        selectedId = around
        loading.onNext(true)
        // Only posts have a header to fetch; for articles a Left stands in, so the post falls back
        // to the cache by id.
        val header: Single<Either<BasicError, WallPost>> = if (asset == "posts") postsRepositoryV2.getPostById(id.toLong()).firstOrError() else Single.just(Either.Left(BasicError(errorMessage = "")))
        // zipWith waits for both answers. A failed header becomes a Left, so the comments still
        // load. A failed comments call goes to errors, and doFinally resets loading in every case.
        return commentsService.comments(asset, id, around).zipWith(header.onErrorReturn { Either.Left(BasicError(it)) }) { page, answer -> page to answer }
            .subscribeOn(Schedulers.io())
            .doFinally { loading.onNext(false) }
            .subscribe({ (page, answer) -> synchronized(this) {
                // With a Left header, the cached post for this id is used, or null if none is
                // cached.
                post = answer.fromRight() ?: postsV2Cache.get(id)
                // the composer checks the post (locked or not) in the cache before a comment is sent
                postsV2Cache.cache(post)
                // Opened replies are cleared even on a reload of the same thread, so they show
                // closed again.
                comments.clear(); replies.clear(); replyCursors.clear()
                comments.addAll(page.comments)
                next = page.next; nextCount = page.nextCount
                previous = page.previous; previousCount = page.previousCount
                publish()
            } }, errors::onNext)
    }

    /**
     * Older comments go in front. With no previous URL, an empty page is applied, which changes
     * nothing except republishing.
     */
    override fun loadPreviousComments(): Disposable = loadPage(previous) { page ->
        comments.addAll(0, page.comments)
        previous = page.previous; previousCount = page.previousCount
    }

    /**
     * Newer comments are appended, and the next URL and count move on to the following page.
     */
    override fun loadNextComments(): Disposable = loadPage(next) { page ->
        comments.addAll(page.comments)
        next = page.next; nextCount = page.nextCount
    }

    /**
     * An empty cursor asks for the first reply page; otherwise the cursor is used as a full page
     * URL.
     */
    override fun loadNextReplies(commentId: String, cursor: String): Disposable =
        (if (cursor.isEmpty()) commentsService.replies(commentId) else commentsService.page(cursor))
            .subscribeOn(Schedulers.io())
            .subscribe({ page -> synchronized(this) {
                // Replies already held with the same id are skipped, such as one added locally by
                // addComment before this page came.
                replies.getOrPut(commentId) { mutableListOf() }.addAll(page.comments.filter { reply -> replies[commentId]?.none { it.id == reply.id } ?: true })
                // A null next removes the "more replies" row for this comment.
                replyCursors[commentId] = page.next
                publish()
            } }, errors::onNext)

    private fun loadPage(url: String?, apply: (CommentsPageDto) -> Unit): Disposable {
        val page = url?.let(commentsService::page) ?: Single.just(CommentsPageDto())
        // The page is applied and the rows republished under the lock, on the io thread that
        // received it.
        return page.subscribeOn(Schedulers.io()).subscribe({ synchronized(this) { apply(it); publish() } }, errors::onNext)
    }

    @Synchronized
    override fun editComment(commentId: String) {
        // Marks the comment as being edited and republishes so the screen sees the selection.
        selectedId = commentId
        publish()
    }

    @Synchronized
    override fun addComment(comment: Comment) {
        val parent = comment.parent
        // A top-level comment goes at the end of the loaded ones and raises the post's count. A
        // reply opens its parent's list, if needed, and raises the parent's reply count.
        if (parent == null) {
            comments.add(comment)
            countComments(1)
        }
        else {
            replies.getOrPut(parent) { mutableListOf() }.add(comment)
            replace(parent) { it.withReplies(1) }
        }
        publish()
    }

    @Synchronized
    override fun updateComment(comment: Comment) {
        // Replaced wherever it sits, top-level or reply; clearing selectedId ends the edit.
        replace(comment.id) { comment }
        selectedId = null
        publish()
    }

    override fun create(asset: String, assetId: String, parentId: String?, token: UploadTokenDraft, files: List<UploadMediaFile>, callback: UploadListener): Observable<Either<BasicError, CommentAnswer>> {
        val uploads = UploadIds()
        // Without files the upload is skipped; otherwise UploadIds collects each uploaded file's
        // key as the upload service reports it.
        val uploaded: Observable<Either<BasicError, UploadIds>> = if (files.isEmpty()) Observable.just(Either.Right(uploads)) else uploadService.uploadFile(files, callback, uploads)
        // A failed upload is passed on as it is and no comment is created; a created comment is
        // added locally through addComment.
        return uploaded.flatMap { result ->
            when (result) {
                is Either.Left -> Observable.just(result)
                is Either.Right -> call(commentsService.create(asset, assetId, CommentRequestDto(token, parentId, result.value.ids))) { CommentAnswer(it.comment) }
                    .doOnNext { answer -> answer.fromRight()?.let { addComment(it.comment) } }
            }
        }
    }

    /**
     * Sends no parent id; on success the held copy is replaced through updateComment.
     */
    override fun edit(commentId: String, token: UploadTokenDraft, isReply: Boolean): Observable<Either<BasicError, CommentAnswer>> =
        call(commentsService.edit(commentId, CommentRequestDto(token, null))) { CommentAnswer(it.comment) }
            .doOnNext { answer -> answer.fromRight()?.let { updateComment(it.comment) } }

    /**
     * Both like and unlike answer with the updated comment, which replaces the held copy. The rows
     * are not republished here; the LikeAnswer carries the new count.
     */
    override fun likeComment(commentId: String, like: Boolean): Observable<Either<BasicError, LikeAnswer>> =
        call(if (like) commentsService.like(commentId) else commentsService.unlike(commentId)) { answer ->
            replace(commentId) { answer.comment }
            LikeAnswer(answer.comment.stats().likesCount())
        }

    /**
     * The Completable is mapped to the id, so success gives Right(id), and only then is the
     * comment removed locally.
     */
    override fun deleteComment(commentId: String): Observable<Either<BasicError, String>> =
        call(commentsService.delete(commentId).toSingleDefault(commentId)) { it }.doOnNext { answer -> answer.fromRight()?.let(::remove) }

    /**
     * A Left is turned into an IllegalStateException with the backend's message and sent to
     * errors, like any error the stream throws.
     */
    override fun deleteReply(commentId: String, parentId: String): Disposable =
        deleteComment(commentId).subscribe({ answer -> if (answer is Either.Left) errors.onNext(IllegalStateException(answer.value.errorMessage)) }, errors::onNext)

    override fun reportComment(request: ReportCommentRequest): Observable<Either<BasicError, CommentResult>> =
        call(commentsService.report(request.commentId, ReportCommentDto(request.reason, request.withUsername))) { it }

    /** The backend's answer, mapped, or its failure, as an Either on the io threads. */
    private fun <T : Any, R : Any> call(single: Single<T>, map: (T) -> R): Observable<Either<BasicError, R>> =
        single.subscribeOn(Schedulers.io()).map<Either<BasicError, R>> { Either.Right(map(it)) }.onErrorReturn { Either.Left(BasicError(it)) }.toObservable()

    @Synchronized
    private fun remove(commentId: String) {
        // The parent is read before anything is removed; an id that is not held returns at once
        // and changes nothing.
        val parent = ((comments + replies.values.flatten()).firstOrNull { it.id == commentId } ?: return).parent
        comments.removeAll { it.id == commentId }
        replies.values.forEach { list -> list.removeAll { it.id == commentId } }
        // Also drops the deleted comment's own opened replies, so their rows go with it.
        replies.remove(commentId)
        // A top-level deletion lowers the post's count; a reply lowers its parent's reply count,
        // which withReplies keeps at 0 or more.
        if (parent == null) countComments(-1) else replace(parent) { comment -> comment.withReplies(-1) }
        publish()
    }

    /** The post's comment count, as its header shows it, after one more (or fewer) on it. */
    private fun countComments(change: Int) {
        // The count is kept at 0 or more, and the updated post is cached again; without a post,
        // nothing happens.
        post = post?.let { it.copy(metadata = it.metadata.copy(commentsCount = maxOf(0, it.metadata.commentsCount + change))) }?.also(postsV2Cache::cache)
    }

    @Synchronized
    private fun replace(commentId: String, change: (Comment) -> Comment) {
        // The change applies to every held copy with that id, in both the top-level list and the
        // reply lists.
        comments.replaceAll { if (it.id == commentId) change(it) else it }
        replies.values.forEach { list -> list.replaceAll { if (it.id == commentId) change(it) else it } }
    }

    /** The rows: the post, the row for earlier comments, each comment with its opened replies, the row for later ones. */
    @Synchronized
    private fun publish() {
        val items = mutableListOf<CommentListItem>()
        post?.let { items.add(CommentListItem.Post(it)) }
        if (previous != null) items.add(CommentListItem.PreviousComments(previousCount))
        for (comment in comments) {
            val opened = replies[comment.id]
            // A parent row carries its reply cursor, how many replies are opened, and whether its
            // replies are opened at all.
            items.add(CommentListItem.Comment(comment, replyCursors[comment.id], opened?.size ?: 0, opened != null))
            // Reply rows have no cursor and no count of their own, and are always marked as
            // opened.
            opened?.forEach { items.add(CommentListItem.Comment(it, null, 0, true)) }
            // The number left to load is the parent's reply count minus the opened ones; for
            // example, 7 replies with 3 opened gives 4. The row appears only while a cursor
            // remains.
            replyCursors[comment.id]?.let { items.add(CommentListItem.NextReplies(comment.id, comment.stats().repliesCount() - (opened?.size ?: 0), it)) }
        }
        if (next != null) items.add(CommentListItem.NextComments(nextCount))
        // The whole list is sent each time, with the current selection.
        results.onNext(CommentsResult(items, selectedId))
    }

    /** The ids of the media uploaded for a comment. */
    private class UploadIds : UploadedFiles {
        val ids = mutableListOf<String>()
        override fun addUploadedFile(file: UploadMediaFile, result: UploadMediaFileResultDto) {
            // Keys are added in the order the upload service reports the files.
            ids.add(result.key)
        }
    }
}
