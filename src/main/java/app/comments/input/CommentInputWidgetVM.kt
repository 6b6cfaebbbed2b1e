/*
 * Backs a comment composer: it gathers typed text from an AtMentionWatcher, mention ids, one media
 * or GIF attachment, a sticker and a link preview, then sends a create or edit request through
 * CommentsRepositoryV2. Typing a space sends the last word to PreviewCardRepository, and cards
 * loaded there are stored in commentDraft, whose lastUrl goes out with the next submit. Both
 * submit and updateComment first pass checkCanPost, build an UploadTokenDraft and hand the request
 * to subscribeRequest. On success subscribeRequest resets the input; on failure it only clears the
 * loading flag. State goes to the view through LiveData and PublishSubjects, and dispose ends
 * every subscription kept in disposables.
 */
package app.comments.input

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.account.AccountRepository
import app.comments.Attachment
import app.comments.CommentCallbacks
import app.comments.GifAttachmentItem
import app.comments.PhotoMediaItem
import app.comments.VideoMediaItem
import app.link.AddLinkData
import app.link.AddLinkState
import postscache.PostsV2Cache as PostsCache
import comments.CommentEvent
import eventbus.BusEvent
import eventbus.DiscipleEventBus
import listeners.CommentInputWidgetVMBase
import livedata.mutableLiveDataOf
import logging.AppLogger
import logging.logError
import logging.logException
import mentions.AtMentionWatcher
import app.host.CommentHost
import app.comments.repository.CommentsRepositoryV2
import requests.UploadTokenDraft
import either.Either as CommentResult
import stickerpicker.StickerSession
import stickers.StickersRepository
import subscription.SubscriptionEvent
import subscription.SubscriptionViewModel
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFileType
import uk.co.valroro.disciple.core.repository.precard.PreviewCardRepository
import uk.co.valroro.lippert.R
import uk.co.valroro.model.AssetType
import uk.co.valroro.widgets.sticker.pack.StickerPackData
import uk.co.valroro.widgets.sticker.single.StickerData
import upload.UploadListener
import users.MentionUser
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The overrides onStickerSelected and onAttachmentsChanged come from CommentInputWidgetVMBase, and
 * this instance is handed to StickerSession in init.
 */
class CommentInputWidgetVM(
    private val assetType: AssetType,
    private val context: Context,
    stickersRepository: StickersRepository,
    private val commentsRepositoryV2: CommentsRepositoryV2,
    private val assetId: Long,
    private val accountRepository: AccountRepository,
    private val previewCardRepository: PreviewCardRepository,
    private val messagePipe: CommentHost,
    private val discipleEventBus: DiscipleEventBus,
    private val postsV2Cache: PostsCache,
    private val subscriptionVM: SubscriptionViewModel
) : CommentInputWidgetVMBase {

    /**
     * Every Rx subscription made here is added to this composite, which is also shared with
     * StickerSession, so dispose() ends all of them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * The composer text is read from its query. While it is null, text counts as absent in submit,
     * updateComment, updateSubmitEnabled and hasContent.
     */
    private var atMentionWatcher: AtMentionWatcher? = null

    /**
     * When a space is typed, the word before it is trimmed and looked up for a link preview.
     */
    val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // Only the last character of the changed range is checked. After a deletion count is 0, so
        // the character just before the change is tested instead.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s.isNullOrEmpty())
                return

            // Example: typing a space at the end of "see x.com" gives start 9 and count 1, so
            // newIndex is 9 and s[9] is that space.
            var newIndex = start + count - 1
            if (newIndex < 0) newIndex = 0

            if (s[newIndex] == ' ') {
                val endIndex = newIndex
                val beforeLast = s.toString().substring(0, endIndex)
                // If there is no earlier space the word starts at 0. Otherwise it starts at the
                // space itself, which the loop below trims away. For "see x.com" this gives 3, so
                // goodToAnalyze is " x.com".
                var startIndex = beforeLast.lastIndexOf(" ")
                if (startIndex < 0) startIndex = 0

                val goodToAnalyze = s.toString().substring(startIndex, endIndex)

                var start = 0
                var end = goodToAnalyze.length - 1
                var firstCharFound = false

                // Trims by hand, treating any char at or below U+0020 as blank. On " x.com" start
                // moves to 1, then end stays at 5 ('m'), so "x.com" is sent.
                while (start <= end) {
                    val c = if (!firstCharFound) goodToAnalyze[start] else goodToAnalyze[end]
                    if (!firstCharFound) {
                        if (c.toInt() <= ' '.toInt()) start++ else firstCharFound = true
                    } else {
                        if (c.toInt() <= ' '.toInt()) end-- else break
                    }
                }

                // If the word held only blanks, as after typing a second space in "a  ", start
                // ends past end and an empty string is sent.
                subscribeToLinkPreview(goodToAnalyze.subSequence(start, end + 1).toString())
            }
        }
    }

    /**
     * checkCanPost writes its verdict here, except on its early-return paths. It starts true.
     */
    val postingAllowed = MutableLiveData<Boolean>()

    /**
     * resetInput and deleteCurrentComment emit true here so the view can clear its text field.
     */
    private val resetInputSubject: PublishSubject<Boolean> = PublishSubject.create()
    val onResetInput: PublishSubject<Boolean>
        get() = resetInputSubject

    /**
     * deleteCurrentComment emits the id of the comment being edited.
     */
    private val deleteCommentSubject: PublishSubject<Long> = PublishSubject.create()
    val onDeleteComment: PublishSubject<Long>
        get() = deleteCommentSubject

    val stickerPicker: StickerSession
    /**
     * Emits when the picker should open at once: no attachment yet, or the choice is already
     * confirmed.
     */
    private val mediaPickerSubject: PublishSubject<MediaMode> = PublishSubject.create()
    val mediaPicker: PublishSubject<MediaMode>
        get() = mediaPickerSubject

    /**
     * Emits instead when an attachment already exists, so the view can ask before replacing it.
     */
    private val mediaPickerRequestSubject: PublishSubject<MediaMode> = PublishSubject.create()
    val mediaPickerRequest: PublishSubject<MediaMode>
        get() = mediaPickerRequestSubject

    private val uiStateLiveData = MutableLiveData<CommentInputState>()
    private val inputStateLiveData = MutableLiveData<StickerFragmentVisibility>()
    /**
     * Starts false and is recomputed only by updateSubmitEnabled.
     */
    val submitEnabledLiveData: MutableLiveData<Boolean> = mutableLiveDataOf(false)
    val attachmentsLiveData = MutableLiveData<List<Attachment>>()

    var view: CommentCallbacks? = null

    var state: CommentInputState? = null
    /**
     * Holds the preview LiveData and lastUrl. Whatever lastUrl holds is sent as the link of the
     * next submit.
     */
    val commentDraft: AddLinkState
    /**
     * Parent of the reply being written. It also chooses the info label and marks an edit as a
     * reply.
     */
    private var parentId: String? = null
    /**
     * Id of the comment being edited or replied to. When parentId is null, submit sends this id as
     * the parent.
     */
    private var editCommentId: Long? = null
    private var authorName: String? = null
    /**
     * Set by onStickerSelected, then read and cleared by submit whether or not the post goes out.
     */
    private var selectedStickerId: String? = null

    val submitEnabled: MutableLiveData<Boolean>
        get() = submitEnabledLiveData

    val updateAttachments: MutableLiveData<List<Attachment>>
        get() = attachmentsLiveData

    val stickerVisibility: MutableLiveData<StickerFragmentVisibility>
        get() = inputStateLiveData

    val subscriptionEvents: LiveData<SubscriptionEvent>
        get() = subscriptionVM.events()

    /**
     * Gives every LiveData a starting value, so getCurrentUiState and observers never start from
     * null.
     */
    init {
        stickerPicker = StickerSession(context, stickersRepository, this, disposables)
        commentDraft = AddLinkState()
        uiStateLiveData.value = CommentInputState.Loading(false, false)
        inputStateLiveData.value = StickerFragmentVisibility.Default
        attachmentsLiveData.value = emptyList()
        postingAllowed.value = true
    }

    val infoLabel: CharSequence
        get() {
            // A null, empty or blank parentId means a top-level comment, so the comment label is
            // used.
            return if (parentId.isNullOrBlank()) {
                context.resources.getString(R.string.layout_info_label_comment)
            } else {
                context.resources.getString(R.string.layout_info_label_reply)
            }
        }

    /**
     * User ids sent with every draft. The watcher callback and setReplyTarget append to it,
     * startEditingComment replaces its contents, and resetInput empties it.
     */
    val mentions = ArrayList<Long>()

    /**
     * Must run before text can be submitted, since both the text and the mention callback come
     * from this watcher.
     */
    fun setAtMentionWatcher(atMentionWatcher: AtMentionWatcher) {
        atMentionWatcher.setOnMentionAdded {
            mentions.add(it)
        }

        this.atMentionWatcher = atMentionWatcher
    }

    /**
     * Does nothing if setAtMentionWatcher has not been called yet.
     */
    fun setMentionFilter(filter: (MentionUser) -> Boolean) {
        atMentionWatcher?.setFilter(filter)
    }

    /**
     * With a null resetId the state falls back to Loading, keeping enabled and loading. Otherwise
     * it becomes Reply, which carries the author name for the view.
     */
    fun setReplyTarget(parentId: String?,
                       resetId: Long?,
                       authorId: Long,
                       author: String) {
        this.parentId = parentId
        this.editCommentId = resetId
        this.authorName = author
        // The reply author is appended each time. The list allows duplicates, and within this
        // class startEditingComment and resetInput clear it.
        mentions.add(authorId)

        val uiState = getCurrentUiState()

        if (resetId == null) {
            uiStateLiveData.value = CommentInputState.Loading(uiState.enabled, uiState.loading)
        } else {
            val state = CommentInputState.Reply(
                enabled = uiState.enabled,
                loading = uiState.loading,
                author = author)

            uiStateLiveData.value = state
        }
    }

    /**
     * The checks run in order: access first (which may show a subscription prompt), then non-empty
     * text, then an edit target. Loading is switched on only after all three pass.
     */
    fun updateComment() {
        if (!checkCanPost()) {
            return
        }
        val editMessage = atMentionWatcher?.query
        if (editMessage.isNullOrEmpty()) return

        val commentId = editCommentId ?: return
        applyLoadingState(true)

        val draft = UploadTokenDraft(message = editMessage,
            mentions = mentions)

        // The edit is marked as a reply whenever parentId is set. Its result is held back 200 ms
        // before it reaches the subscriber.
        val request =
            commentsRepositoryV2.edit(commentId = commentId.toString(),
                token = draft,
                isReply = parentId != null)
                .delay(200L, TimeUnit.MILLISECONDS)

        // On success the view is told the edited comment's id, and subscribeRequest then clears
        // the input.
        subscribeRequest(request) {
            view?.showMessage(it.comment.id, false)
        }
    }

    fun getCurrentUiState(): CommentInputState {
        // Falls back to a disabled, not-loading state if no value has been set.
        return uiStateLiveData.value ?: CommentInputState.Loading(false, false)
    }

    /**
     * Must be called for loaded cards to reach the draft. A response without externalLink is
     * ignored. The URL prefers the Open Graph url, then canonicalUrl, then an empty string.
     */
    fun subscribePreviewCards() {
        previewCardRepository.onCardLoaded()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                    if (response?.externalLink == null) return@subscribe
                    val url: String = response.externalLink?.ogMetadata?.url ?: response.externalLink?.canonicalUrl ?: ""

                    val preview = AddLinkData(response.externalLink?.ogMetadata?.title,
                        Uri.parse(url).host,
                        response.externalLink?.ogMetadata?.image)
                    // lastUrl is replaced with the card's URL, which is what submit later sends.
                    commentDraft.showPreview(preview)
                    commentDraft.lastUrl = url
                }, {
                    logException(CommentInputWidgetVM::class, it, "previewCardRepository.onCardLoaded()")
                })
            .also {
                disposables.add(it)
            }
    }

    /**
     * clear() disposes every subscription yet leaves the composite usable, so new subscriptions
     * can still be added after this call.
     */
    fun dispose() {
        disposables.clear()
        previewCardRepository.unsubscribe()
    }

    /**
     * Rebuilds the current state as the same subtype with only loading changed: Edit keeps its
     * text and mentions, and Reply keeps its author.
     */
    fun applyLoadingState(loading: Boolean) {
        val current = getCurrentUiState()

        val uiState = when (current) {
            is CommentInputState.Loading ->
                CommentInputState.Loading(current.enabled, loading)

            is CommentInputState.Edit ->
                CommentInputState.Edit(current.enabled, loading, current.text, current.mentions)

            is CommentInputState.Reply ->
                CommentInputState.Reply(current.enabled, loading, current.author)
        }

        uiStateLiveData.value = uiState

        // Turning loading off also sends a progress event of (false, 0), which ends any upload
        // progress shown.
        if (!loading) {
            discipleEventBus.send(BusEvent.ProgressEvent2(false, 0))
        }
    }

    val editText: MutableLiveData<CommentInputState>
        get() = uiStateLiveData

    val hasContent: Boolean
        get() = editCommentId != null || commentDraft.preview.value != null || atMentionWatcher?.query != null || !attachmentsLiveData.value.isNullOrEmpty()

    /**
     * Returns true, meaning the back press is consumed, when the sticker area is Hidden or
     * Visible. It then returns the area to Default.
     */
    fun handleBackPress(): Boolean {
        return if (hasActiveInputState()) {
            hideStickers()
            true
        } else false
    }

    /**
     * From Default this calls switchToDefaultState, which sets Visible. Visible goes back to
     * Default, and Hidden stays unchanged.
     */
    fun resetInputState() {
        when (inputStateLiveData.value ?: StickerFragmentVisibility.Default) {
            StickerFragmentVisibility.Default -> switchToDefaultState()

            StickerFragmentVisibility.Hidden -> {
            }

            is StickerFragmentVisibility.Visible ->
                inputStateLiveData.value = StickerFragmentVisibility.Default
        }
    }

    fun hasActiveInputState() =
        inputStateLiveData.value != StickerFragmentVisibility.Default

    fun hideStickers() {
        inputStateLiveData.value = StickerFragmentVisibility.Default
    }

    /**
     * Drops only the edit target and resets the UI state to Loading. Unlike deleteCurrentComment,
     * it keeps parentId and the preview.
     */
    fun clearEditTarget() {
        editCommentId = null
        val uiState = getCurrentUiState()
        uiStateLiveData.value = CommentInputState.Loading(uiState.enabled, uiState.loading)
    }

    /**
     * The id event and the view message are sent only when an edit target exists. The draft link,
     * parent and edit target are cleared either way, but mentions and attachments are kept.
     */
    fun deleteCurrentComment() {
        editCommentId?.let {
            deleteCommentSubject.onNext(it)
            view?.showMessage(it.toString(), false)
        }
        // postValue applies the null preview later on the main thread, not at once.
        commentDraft.preview.postValue(null)
        commentDraft.lastUrl = null
        resetInputSubject.onNext(true)
        parentId = null
        editCommentId = null

        val uiState = getCurrentUiState()
        uiStateLiveData.value = CommentInputState.Loading(uiState.enabled, uiState.loading)
    }

    /**
     * A null channel does nothing. The result here is only logged, and errors go to
     * messagePipe.onError. The card itself is stored by subscribePreviewCards.
     */
    fun subscribeToLinkPreview(link: String) {
        val channel = previewCardRepository.subscribeToChannel(link)

        channel?.let { name ->
            previewCardRepository.getLinkPreview(name).subscribe({
                                                              if (it.isLeft) {
                                                                  AppLogger.logError(tag = "CommentInputWidgetVM", message = "preview loading error")
                                                              } else {
                                                                  AppLogger.logError(tag = "CommentInputWidgetVM", message = "preview loaded")
                                                              }
                                                          }, messagePipe::onError)
                .also {
                    disposables.add(it)
                }

            // lastUrl is set to the channel name before any preview arrives, so a later submit
            // sends it even if loading the preview fails.
            commentDraft.lastUrl = channel
        }
    }

    /**
     * Callbacks run on the main thread. A Left result or a stream error only clears loading. A
     * Right result runs successCallback, then resetInput, which also clears loading and the draft.
     */
    fun <O> subscribeRequest(request: Observable<CommentResult<BasicError, O>>,
                             successCallback: ((O) -> Unit)?) {
        request
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                    result.fold({
                                    applyLoadingState(false)
                                }, { detail ->
                                    successCallback?.invoke(detail)
                                    resetInput()
                                })
                }, {
                    applyLoadingState(false)
                })
            .also { disposables.add(it) }
    }

    /**
     * Picking a sticker submits at once, with the sticker id added to the draft.
     */
    override fun onStickerSelected(stickerPack: StickerPackData, sticker: StickerData) {
        selectedStickerId = sticker.id
        submit()
    }

    /**
     * Stores the new list and recomputes the submit button state.
     */
    override fun onAttachmentsChanged(attachments: List<Attachment>) {
        attachmentsLiveData.value = attachments
        updateSubmitEnabled()
    }

    /**
     * Without access, a subscription is requested and the result is false. For non-post assets the
     * result is true. For a post that is not cached the result is false. For a locked post the
     * lock info is shown and the result is false. The first two early returns leave postingAllowed
     * unchanged.
     */
    fun checkCanPost(): Boolean {
        var result = true

        if (subscriptionVM.hasAccess()) {
            if (assetType != AssetType.posts) {
                return true
            }
            val post = postsV2Cache.find(assetId.toString()) ?: return false

            if (post.isLocked()) {
                // Dismissing the highlight also dismisses the composer view.
                subscriptionVM.show(CommentEvent.Highlight(post.lockInfo()) {
                    view?.dismiss()
                })
                result = false
            }
        } else {
            subscriptionVM.requestSubscription()
            result = false
        }

        postingAllowed.value = result

        return result
    }

    /**
     * Passing true skips the replace prompt and emits on mediaPicker even when an attachment
     * exists.
     */
    fun requestGifPicker(isCheckPermission: Boolean = false) {
        if (attachmentsLiveData.value.isNullOrEmpty() || isCheckPermission) {
            mediaPickerSubject.onNext(MediaMode.GIF)
        } else {
            mediaPickerRequestSubject.onNext(MediaMode.GIF)
        }
    }

    fun requestImagePicker(isCheckPermission: Boolean = false) {
        if (attachmentsLiveData.value.isNullOrEmpty() || isCheckPermission) {
            mediaPickerSubject.onNext(MediaMode.IMAGES)
        } else {
            mediaPickerRequestSubject.onNext(MediaMode.IMAGES)
        }
    }

    /**
     * Called after the user confirms a replacement. It re-enters the matching request with true so
     * the picker opens; other modes are ignored.
     */
    fun onMediaPickerSelected(mediaPicker: MediaMode) {
        when (mediaPicker) {
            MediaMode.IMAGES -> requestImagePicker(true)
            MediaMode.GIF -> requestGifPicker(true)
            else -> {
            }
        }
    }

    /**
     * Only moves Default to Visible; the other values stay as they are.
     */
    fun switchToDefaultState() {
        if (inputStateLiveData.value == StickerFragmentVisibility.Default) {
            inputStateLiveData.value = StickerFragmentVisibility.Visible
        }
    }

    /**
     * A comment goes out if any one of these is present: non-empty text, an attachment, a link or
     * a sticker. The parent is parentId, or else the edit target's id.
     */
    fun submit() {
        if (!checkCanPost()) {
            selectedStickerId = null
            return
        }

        val message = atMentionWatcher?.query
        val attachments = attachmentsLiveData.value ?: emptyList()
        val attachedFile = attachments.isNotEmpty()
        val addedLink = commentDraft.lastUrl != null
        val sticker = selectedStickerId
        // Taken from the first attachment's type name in lower case. buildUploadFiles overwrites
        // it for GIFs.
        val attachmentType = attachments.firstOrNull()?.type?.name?.lowercase(Locale.ROOT)

        val shouldSubmit =
            (message?.isNotEmpty() == true || attachedFile || addedLink || sticker != null)

        if (!shouldSubmit) return

        val draft = UploadTokenDraft(message = message,
            attachmentType = attachmentType,
            sticker = sticker,
            mentions = mentions,
            link = commentDraft.lastUrl)
        // Cleared once it is in the draft, so the next submit does not resend the sticker.
        selectedStickerId = null

        val files = if (attachedFile) buildUploadFiles(attachments, draft) else emptyList()

        val parentId = parentId ?: editCommentId?.toString()

        // The progress indicator is started only when files will be uploaded.
        if (files.isNotEmpty()) {
            discipleEventBus.send(BusEvent.ProgressEvent2(true, 0))
        }

        applyLoadingState(true)

        val request =
            commentsRepositoryV2.create(asset = assetType.name,
                assetId = assetId.toString(),
                parentId = parentId,
                token = draft,
                files = files,
                callback = object : UploadListener {
                    // Each upload progress value is forwarded on the event bus.
                    override fun onProgress(progress: Int) {
                        discipleEventBus.send(BusEvent.ProgressEvent2(true, progress))
                    }
                })

        // On success the attachment list is emptied before resetInput runs.
        subscribeRequest(request) {
            attachmentsLiveData.value = emptyList()
        }
    }

    /**
     * Uses only the first attachment, so the list must not be empty; submit calls this only when
     * it is not. A GIF also changes the draft, setting type "giphy" and the GIF id. An unmatched
     * attachment type yields an empty list.
     */
    fun buildUploadFiles(attachments: List<Attachment>, draft: UploadTokenDraft): List<UploadMediaFile> {
        val files = mutableListOf<UploadMediaFile>()
        val attachment = attachments[0]
        if (attachment is GifAttachmentItem) {
            draft.attachmentType = "giphy"
            draft.gifCategoryIds = mutableListOf(attachment.gifResult.id)
            files += UploadMediaFile.createGif(attachment.gifResult.id)
        } else if (attachment is PhotoMediaItem) {
            files += UploadMediaFile.create(UploadMediaFileType.IMAGE, attachment.fileName, attachment.fileUri, context)
        } else if (attachment is VideoMediaItem) {
            files += UploadMediaFile.create(UploadMediaFileType.VIDEO, attachment.fileName, attachment.fileUri, context)
        }
        return files
    }

    /**
     * A sticker does not count here, because choosing one submits at once.
     */
    fun updateSubmitEnabled() {
        val hasAttachments = (attachmentsLiveData.value ?: emptyList()).isNotEmpty()
        val hasLink = commentDraft.lastUrl != null
        val hasText = (atMentionWatcher?.query?.length ?: 0) > 0
        val enabled = hasLink || hasText || hasAttachments
        submitEnabledLiveData.value = enabled
    }

    /**
     * Mentions are cleared here as well.
     */
    fun resetInput() {
        // Read before any change, so the reset state keeps the current enabled flag.
        val uiState = getCurrentUiState()
        mentions.clear()
        inputStateLiveData.value = StickerFragmentVisibility.Default

        editCommentId = null
        parentId = null

        uiStateLiveData.value =
            CommentInputState.Loading(enabled = uiState.enabled, false)

        resetInputSubject.onNext(true)
        discipleEventBus.send(BusEvent.ProgressEvent2(false, 0))
        commentDraft.showPreview(null)
        // Clearing attachments does not recompute submitEnabled; only updateSubmitEnabled does
        // that.
        attachmentsLiveData.value = emptyList()
    }

    /**
     * Empties attachments and recomputes submitEnabled, but keeps the text, link and edit target.
     */
    fun resetInputStateValue() {
        attachmentsLiveData.value = emptyList()
        updateSubmitEnabled()
    }

    /**
     * commentId must parse as a Long, or toLong throws. The edit's mentions replace the current
     * list, and the Edit state hands the text to the view.
     */
    fun startEditingComment(apiUrl: String?, commentId: String, editMessage: CharSequence?, mentions: List<Long>) {
        parentId = apiUrl
        editCommentId = commentId.toLong()
        val uiState = getCurrentUiState()

        this.mentions.clear()
        this.mentions.addAll(mentions)
        uiStateLiveData.value =
            CommentInputState.Edit(enabled = uiState.enabled, loading = uiState.loading, text = editMessage, mentions = mentions)
    }

    // The composer's and its widget's names (CommentComposerViewModel, CommentInputWidget) for the above.

    @JvmName("attachView")
    fun setView(view: CommentCallbacks?) {
        // The view receives showMessage after an edit, delete or reply, and dismiss from the lock
        // highlight.
        this.view = view
    }

    /**
     * Same as startEditingComment, with postId stored as the parent.
     */
    fun editComment(postId: String?, commentId: String, text: CharSequence?, mentions: List<Long>) = startEditingComment(postId, commentId, text, mentions)

    /**
     * Only sets the reply target through setReplyTarget; it does not send anything.
     */
    fun submitWithAuthor(parentId: String?, commentId: Long, authorId: Long, author: String) = setReplyTarget(parentId, commentId, authorId, author)

    val deleteCommentEvents: PublishSubject<Long> get() = deleteCommentSubject

    val stickerVisibilityLiveData: MutableLiveData<StickerFragmentVisibility> get() = stickerVisibility
    val openMediaPicker: PublishSubject<MediaMode> get() = mediaPicker
    val showReplaceAttachment: PublishSubject<MediaMode> get() = mediaPickerRequest
    val resetInput: PublishSubject<Boolean> get() = onResetInput
    val resetEditComment: PublishSubject<Long> get() = onDeleteComment
    val commentState: CommentInputState? get() = state
    /**
     * Maps each subscription event to its content with peekContent.
     */
    val subscriptionState: LiveData<CommentEvent> get() = subscriptionEvents.map { it.peekContent() }

    /** The mentions offered: those that [mentionFilter] lets through. */
    var mentionFilter: ((MentionUser) -> Boolean)? = null
        /**
         * Stores the filter and passes it to the watcher, but only if a watcher is already set.
         */
        @JvmName("changeMentionFilter") set(value) {
            field = value
            atMentionWatcher?.setFilter(value)
        }

    /**
     * Aliases that forward to the methods above and do the same work.
     */
    fun addAttachment(attachments: List<Attachment>) = onAttachmentsChanged(attachments)
    fun clearAttachments() = resetInputStateValue()
    fun clearDraft() = resetInput()
    fun hasInput() = hasContent
    fun onBackPressed() = handleBackPress()

    companion object
}
