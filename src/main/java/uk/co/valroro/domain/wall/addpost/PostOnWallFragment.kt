/*
 * Runs the screen for writing a new wall post or editing an existing one. It reads its setup from
 * the argument bundle and binds the layout. It keeps the post and save buttons enabled only while
 * there is text, media or a link preview. Attachments from the camera, gallery, Giphy or a live
 * stream go into a MediaAdapter, while postOptions holds the chosen wall and flags, which the
 * group picker and options dialog change. Submitting maps the adapter items to upload files on an
 * IO thread, calls PostsFeature to create or update, then publishes a post event, sets a fragment
 * result and leaves. Back presses go through an exit dialog unless exitConfirmed is set, and all
 * Rx subscriptions share one CompositeDisposable that is cleared with the view.
 */
package uk.co.valroro.domain.wall.addpost

import app.account.AccountRepository
import actionbar.ActionBarConfig
import alerts.alertDialog
import analytics.PostTracking
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fragment.BackHandler
import app.permission.MediaCaptureFactory
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar
import app.network.DeviceHelper
import dagger.hilt.android.AndroidEntryPoint
import dialogs.MediaOption
import dialogs.PostOptionsDialog
import dialogs.mediaOptionsDialog
import dialogs.showAlert
import events.PostCreatedEvent
import events.PostEvents
import events.PostUpdatedEvent
import giphynav.createGiphyNavigation
import groupnav.createSelectGroupNavigation
import groups.GroupsRepository
import images.ImageLoader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import javax.inject.Inject
import keyboard.KeyboardVisibilityHelper
import app.livestream.createLiveStreamNavigation
import media.MediaAdapter
import media.MediaItem
import mentions.AtMentionWatcher
import mentions.AtMentionWatcherFactory
import app.platform.DeepLinkHandler
import org.joda.time.DateTime
import either.getOrThrow
import app.posts.PostsFeature
import app.fragment.CircularRevealFragment
import app.storage.LocalDataStorage
import theme.themeColors
import errors.CommentErrorView
import ui.PreviewCardPresenter
import uk.co.valroro.activity.BaseActionBarActivity
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.kernel.model.value.UserRole
import uk.co.valroro.disciple.core.repository.account.model.value.RoleType
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.posts.model.value.UpdatePostRequest
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFileType
import uk.co.valroro.disciple.core.repository.precard.PreviewCardRepository
import uk.co.valroro.disciple.core.service.posts.dto.PostRequestOptionsDto
import uk.co.valroro.domain.giphy.GiphyNavigation
import uk.co.valroro.domain.groupselect.SelectGroupNavigation
import uk.co.valroro.domain.livechat.LiveStreamNavigation
import uk.co.valroro.feature.mediapicker.CaptureMedia
import uk.co.valroro.feature.mediapicker.PickMedia
import uk.co.valroro.lippert.R
import upload.UploadListener
import app.widget.MentionEditText

/**
 * Abstract base for the new-post and edit-post screen; EntryPoint below is the injectable
 * subclass. onViewCreated reads the injected repositories at once, so injection must be complete
 * before the view is created.
 */
abstract class PostOnWallFragment : CircularRevealFragment(), BackHandler {

    @Inject lateinit var accountRepository: AccountRepository
    @Inject lateinit var groupRepository: GroupsRepository
    @Inject lateinit var appRepository: AppRepository
    @Inject lateinit var network: DeviceHelper
    @Inject lateinit var previewCardRepository: PreviewCardRepository
    @Inject lateinit var postsRepository: PostsFeature
    @Inject lateinit var localDataStorage: LocalDataStorage
    @Inject lateinit var atMentionWatcherFactory: AtMentionWatcherFactory
    /**
     * Assigned in onCreate, so it is usable only from then on; only the go-live button uses it.
     */
    lateinit var liveStreamNavigation: LiveStreamNavigation

    /**
     * Id of the post being edited. It stays 0 when the arguments carry none, and it is also passed
     * to the mention watcher and to updatePost.
     */
    private var postId: Long = 0
    /**
     * Wall the screen was opened for. It seeds postOptions, and after posting it is compared with
     * the chosen wall to decide where to go next.
     */
    private var groupKey: String? = null
    private var oneFeed: Boolean = false
    private var screenType: PostOnWallFragment.ScreenType? = null
    private var actionType: PostOnWallFragment.ActionType? = null
    /**
     * Original text of a post being edited. When it is non-null, handleBack, showExitDialog and
     * hasTextChanged treat the screen as an edit.
     */
    private var postText: String? = null
    private var liveStreamId: String? = null
    /**
     * Null until setupPostSettings builds it in onViewCreated, and later replaced wholesale by the
     * options dialog. Its wall is the group the post goes to.
     */
    private var postOptions: PostRequestOptionsDto? = null
    /**
     * Group resolved from postOptions.wall by updateGroupLabel; null when the account has no group
     * with that key. It decides admin and artist rights and is sent with a new post.
     */
    private var group: Group? = null
    private var isFocusedForPost = false
    private var isMeme: Boolean = false
    /**
     * Set when a create or save request starts; finishAfterPost redirects to another group's wall
     * only while this is true.
     */
    private var isPosting: Boolean = false
    /**
     * Only the go-live callback sets this. onGroupSelected copies it into postOptions, but the
     * post button overwrites postOptions.mediaType on its own.
     */
    private var mediaType: PostRequestOptionsDto.MediaType? = null
    /**
     * Theme colour for post text, resolved in onCreate and sent with every update request.
     */
    private var textColor: Int = 0
    /**
     * Holds every Rx subscription. clear() in onDestroyView disposes them but, unlike dispose(),
     * leaves the container reusable for a view created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Seeded from the "post_mentions" argument and appended to on every mention pick; a user
     * picked twice is added twice.
     */
    private val mentionedUserIds: ArrayList<Long> = ArrayList()


    private lateinit var addGifButton: View
    private lateinit var goLiveButton: View
    private lateinit var postSettingsButton: View
    private lateinit var groupName: TextView
    private lateinit var groupArrow: View
    private lateinit var loader: RelativeLayout
    private lateinit var postMessageText: MentionEditText
    private lateinit var addFromCamera: ImageView
    private lateinit var addFromGallery: ImageView
    private lateinit var linkPreview: LinearLayout
    private lateinit var imageContainer: RecyclerView
    private lateinit var bottomActionWrap: ViewGroup
    private lateinit var viewContainer: View
    private lateinit var content: View
    private lateinit var progressBar: CircleProgressBar
    private lateinit var pic: ImageView
    private lateinit var cogwheelButton: View
    private var optionsDialog: PostOptionsDialog? = null
    private var keyboardVisibilityHelper: KeyboardVisibilityHelper? = null
    /**
     * Once true, handleBack passes straight to the base class without asking.
     */
    private var exitConfirmed = false

    private var mentionWatcher: AtMentionWatcher? = null

    /**
     * Each time the adapter invokes this callback, the camera and gallery buttons and the post and
     * save buttons are recomputed from the current items.
     */
    private val mediaAdapter = MediaAdapter {
        updateMediaButtons()
        updatePostButtons()
    }
    /**
     * Lazy without locking, so it must only be touched on the main thread; it also needs the
     * activity to exist for its inflater.
     */
    val previewCardPresenter by lazy(LazyThreadSafetyMode.NONE) { PreviewCardPresenter(LayoutInflater.from(activity), previewCardRepository) }
    private val cameraPhotoCapture: CaptureMedia = MediaCaptureFactory.photoCapture(this)
    private val cameraVideoCapture: CaptureMedia = MediaCaptureFactory.videoCapture(this)
    private val galleryVideoPicker: PickMedia = MediaCaptureFactory.videoPicker(this)
    private val galleryPhotoPicker: PickMedia = MediaCaptureFactory.imagePicker(this)
    private val giphyNavigation: GiphyNavigation = createGiphyNavigation(this)
    /**
     * Both buttons are looked up in the activity, not in this layout, so they may be null. The
     * lookup runs once on first access and the result is kept.
     */
    val saveButton: TextView? by lazy { requireActivity().findViewById<TextView>(R.id.profile_save_button) }
    val postButton: TextView? by lazy { requireActivity().findViewById<TextView>(R.id.post_button) }
    private val selectGroupNavigation: SelectGroupNavigation = createSelectGroupNavigation(this)

    /**
     * A field is overwritten only when its key is present, so missing keys keep the defaults
     * above; the keys match those written by buildArguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveStreamNavigation = createLiveStreamNavigation()
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("postId")) {
                postId = bundle.getLong("postId")
            }

            if (bundle.containsKey("screenType")) {
                screenType = bundle.getSerializable("screenType") as ScreenType
            }

            if (bundle.containsKey("actionType")) {
                actionType = bundle.getSerializable("actionType") as ActionType
            }

            if (bundle.containsKey("groupKey")) {
                groupKey = bundle.getString("groupKey")
            }

            if (bundle.containsKey("postText")) {
                postText = bundle.getString("postText")
            }

            if (bundle.containsKey("live_Stream_id")) {
                liveStreamId = bundle.getString("live_Stream_id")
            }

            if (bundle.containsKey("post_mentions")) {
                bundle.getLongArray("post_mentions")?.let {
                    mentionedUserIds.addAll(it.asList())
                }

            }

            // oneFeed stays false unless the key is present and true.
            oneFeed = bundle.containsKey("oneFeed") && bundle.getBoolean("oneFeed")

        }

        textColor = themeColors(this).colorFor("post_text")
    }

    /**
     * Order matters here. bindViews must run first, setupPostSettings must create postOptions
     * before updateGroupLabel and setupOptionsButton read it, and updateGroupLabel sets group
     * before setupOptionsButton checks admin and artist rights.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)

        keyboardVisibilityHelper = KeyboardVisibilityHelper(view)
        keyboardVisibilityHelper!!.setOnVisibilityChanged { }

        (activity as? BaseActionBarActivity)?.hideTabBar()

        val account = accountRepository.getCurrentAccount()
        setupImageList()
        setupTextWatcher()
        setupMediaButtons()
        setupPostButton()
        setupSaveButton()

        // Assumes a signed-in account; a null current account throws here.
        ImageLoader.load(account!!.avatar, pic, account.id.toLong(), 400f)
        setupPostSettings()
        updateGroupLabel()
        setupOptionsButton()
        setupGifButton()
        setupGoLiveButton()
        // The watcher works on the container and the text field for this post id; each user picked
        // from its suggestions is added to mentionedUserIds.
        mentionWatcher = atMentionWatcherFactory.createWatcher(
                viewContainer, postMessageText, postId
        ).apply {
            setOnUserIdSelected {
                mentionedUserIds.add(it)
            }
        }
        // Editing a post hides the attachment bar and restores the old text with the cursor at its
        // end, so postText must be present in that case. Otherwise the link preview is hooked to
        // the text field instead.
        if (actionType == ActionType.EDIT && screenType == ScreenType.POST) {
            bottomActionWrap.visibility = View.INVISIBLE
            postMessageText.setText(postText)
            postMessageText.setSelection(postText!!.length)
        }
        else {
            previewCardPresenter.attachPreviewView(linkPreview)
            previewCardPresenter.attachInput(postMessageText)
        }
        // Enables post only for non-empty raw text; updatePostButtons later widens this to media
        // and previews.
        updatePostButtonState()
        mediaAdapter.setItemPadding(imageContainer.paddingLeft)
        // Showing or hiding a link preview changes hasLinkPreview, so the buttons are refreshed.
        previewCardPresenter.previewShown().observe {
            updatePostButtons()
        }
        // A stream id from the arguments is attached as a media item and marks the post as video.
        // postOptions already exists here because setupPostSettings ran above.
        if (liveStreamId != null) {
            mediaAdapter.addItem(MediaItem.LiveStream(liveStreamId!!))
            updateMediaButtons()
            updatePostButtons()
            postOptions?.mediaType = PostRequestOptionsDto.MediaType.Video
        }

    }

    private fun bindViews(view: View) {
        addGifButton = view.findViewById(R.id.add_gif_button)
        goLiveButton = view.findViewById(R.id.go_live_button)
        postSettingsButton = view.findViewById(R.id.post_settings_button)
        groupName = view.findViewById(R.id.label_group_name)
        groupArrow = view.findViewById(R.id.group_arrow)
        loader = view.findViewById(R.id.loader)

        postMessageText = view.findViewById(R.id.newPostText)
        addFromCamera = view.findViewById(R.id.addFromCamera)
        addFromGallery = view.findViewById(R.id.addFromGallery)
        linkPreview = view.findViewById(R.id.link_preview)
        imageContainer = view.findViewById(R.id.image_container)
        bottomActionWrap = view.findViewById(R.id.attachLayout)
        viewContainer = view.findViewById(R.id.view_container)
        content = view.findViewById(R.id.content)
        progressBar = view.findViewById(R.id.progress_bar)
        pic = view.findViewById(R.id.statusitem_postedbythumb)
        cogwheelButton = view.findViewById(R.id.advanced_options_button)

    }

    /**
     * Hides the soft keyboard tied to the post text's window before a dialog or another screen
     * opens.
     */
    private fun hideKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(postMessageText.windowToken, 0)
    }

    /**
     * Callback from the group picker. A group without a key leaves the wall unchanged. Otherwise
     * the wall is switched, the label and group are refreshed, and the options dialog is rebuilt
     * for the new group's rights. The buttons are then recomputed and the post button re-enabled.
     */
    private fun onGroupSelected(group: Group) {
        group.key?.let {
            postOptions?.wall = it
            updateGroupLabel()
            setupOptionsButton()
        }
        updateMediaButtons()
        updatePostButtons()
        postOptions!!.mediaType = mediaType
        postButton?.isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        previewCardPresenter.pause()
    }

    /**
     * Camera and gallery stay usable while fewer than five items are attached. At five, for
     * example four images plus a gif, both turn grey and are disabled.
     */
    private fun updateMediaButtons() {
        if (mediaAdapter.itemCount < 5) {
            addFromCamera.isEnabled = true
            addFromCamera.setColorFilter(themeColors(this).colorFor("post_tint"))
            addFromGallery.isEnabled = true
            addFromGallery.setColorFilter(themeColors(this).colorFor("post_tint"))
        }
        else {
            val greyTint = ContextCompat.getColor(requireActivity(), R.color.fixed_color_grey_80_opacity_50)
            addFromCamera.isEnabled = false
            addFromCamera.setColorFilter(greyTint)
            addFromGallery.isEnabled = false
            addFromGallery.setColorFilter(greyTint)
        }
    }

    /**
     * Post needs non-blank text, media or a preview. Save also needs the text to differ from the
     * original: editing "hello" and leaving it untouched keeps save disabled unless media or a
     * preview is present.
     */
    private fun updatePostButtons() {
        postButton?.isEnabled = hasPostText() || hasMedia() || hasLinkPreview()
        saveButton?.isEnabled = (hasPostText() && hasTextChanged()) || hasMedia() || hasLinkPreview()
    }


    /**
     * On returning to this screen, the label is refreshed (which re-enables the settings button),
     * the preview resumes and the buttons are recomputed. The account is refetched in the
     * background; errors are swallowed and the result is not read here.
     */
    override fun onResume() {
        super.onResume()

        updateGroupLabel()
        previewCardPresenter.resume(true)
        updatePostButtons()

        accountRepository.fetchAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}).addTo(disposables)
    }


    /**
     * Camera and gallery are always shown; updateMediaButtons decides whether they are enabled.
     */
    private fun setupMediaButtons() {
        addFromGallery.visibility = View.VISIBLE
        addFromGallery.setOnClickListener { onGalleryButtonClick(it) }
        addFromCamera.visibility = View.VISIBLE
        addFromCamera.setOnClickListener { onCameraButtonClick(it) }
    }

    /**
     * Any open mention suggestion is reset before the capture dialog takes over; the gallery and
     * gif paths do the same.
     */
    private fun onCameraButtonClick(view: View) {
        mentionWatcher?.reset()

        showAddFromCameraDialog()
    }

    private fun onGalleryButtonClick(view: View) {
        mentionWatcher?.reset()

        showAddFromGalleryDialog()
    }


    /**
     * The cogwheel shows for group admins, for super users or artists in a group with an artist
     * role, and for accounts allowed to set post options outside comments. The dialog is built
     * from the current postOptions, so it is rebuilt whenever the group changes. Choosing options
     * replaces postOptions and resolves the group again.
     */
    private fun setupOptionsButton() {

        val account = accountRepository.getCurrentAccount()
        val isAdmin = account != null && group?.userRole == UserRole.ADMIN
        val isArtist = account != null && (account.isSuperUser || RoleType.from(account.roleType) == RoleType.ARTIST) &&
                group?.hasArtistRole() == true
        val isOwner = account != null && account.canSetPostOptions && screenType != ScreenType.COMMENT
        if (isAdmin || isOwner || isArtist) {
            cogwheelButton.visibility = View.VISIBLE
        }
        else {
            cogwheelButton.visibility = View.GONE
        }

        optionsDialog = PostOptionsDialog.newInstance(postOptions, isOwner, isAdmin, isArtist)
        optionsDialog!!.setOnOptionsSelected { options ->
            postOptions = options
            updateGroupLabel()
        }

        cogwheelButton.setOnClickListener {
            optionsDialog!!.show(childFragmentManager, PostOptionsDialog::class.java.simpleName)
        }

    }

    /**
     * Returns true when it consumes the back press. With the keyboard up, the keyboard is hidden
     * and the exit dialog shown. Otherwise an edit with unchanged text leaves at once, while a new
     * post or a changed edit asks first.
     */
    override fun handleBack(): Boolean {
        if (exitConfirmed) return super.handleBack()
        if (keyboardVisibilityHelper!!.isKeyboardVisible()) {
            hideKeyboard()
            showExitDialog()
            return true
        }
        if (postText != null && postMessageText.text.toString() == postText) {
            return super.handleBack()
        }
        else {
            showExitDialog()
        }

        return true
    }

    /**
     * The gif button stays hidden unless the app allows gif uploads; a tap while offline only
     * shows a no-connection message.
     */
    private fun setupGifButton() {
        addGifButton.visibility = View.GONE
        if (appRepository.isGifUploadEnabled()) {
            addGifButton.visibility = View.VISIBLE
            addGifButton.setOnClickListener {
                if (!network.isOnline) {
                    CommentErrorView(activity).showNoConnection()
                    return@setOnClickListener
                }
                // A gif replaces whatever media is already attached, so ask first
                if (mediaAdapter.items.filterIsInstance<MediaItem>().any()) {
                    requireActivity().showAlert(
                            getString(R.string.warning),
                            getString(R.string.warning_replace_post_media),
                            getString(R.string.replace),
                            positiveListener = DialogInterface.OnClickListener { _, _ -> openGifPicker() })
                }
                else {
                    openGifPicker()
                }
            }
        }
    }

    /**
     * Editing a post gives a save button; everything else, including comments, gives a post
     * button. setupSaveButton and setupPostButton attach to whichever button the activity holds.
     */
    override fun createScreenConfig(): ActionBarConfig {

        return if (actionType == ActionType.EDIT && screenType == ScreenType.POST) {
            ActionBarConfig.withSaveButton(getString(R.string.editing_post))
        }
        else {
            ActionBarConfig.withPostButton(getString(R.string.create_post))
        }
    }

    /**
     * Only accounts allowed to stream see the button. The stream launches for the current wall,
     * and a returned stream id is attached as media and marks the post as video.
     */
    private fun setupGoLiveButton() {
        goLiveButton.visibility = View.GONE
        val account = accountRepository.getCurrentAccount()

        if (account != null && account.canGoLive) {
            goLiveButton.visibility = View.VISIBLE
            goLiveButton.setOnClickListener {
                hideKeyboard()
                liveStreamNavigation.launch(postOptions?.wall, { streamId, _ ->
                    mediaType = PostRequestOptionsDto.MediaType.Video

                    streamId?.let {
                        mediaAdapter.addItem(MediaItem.LiveStream(it))
                    }
                })
            }
        }

    }

    /**
     * Attachments scroll horizontally in the image container.
     */
    private fun setupImageList() {
        imageContainer.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        imageContainer.adapter = mediaAdapter
    }

    /**
     * Each edit re-evaluates the post and save buttons; the other two callbacks do nothing.
     */
    private fun setupTextWatcher() {
        postMessageText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updatePostButtons()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * When offline, a tap only shows a message. When online, nothing happens unless there is text,
     * media or a preview. If there is, the input is locked, the loader shown, the media items
     * mapped to upload files, and createPost called with the wall options, mentions and preview
     * URL.
     */
    private fun setupPostButton() {
        updatePostButtons()
        postButton?.setOnClickListener {
            if (network.isOnline) {

                if (hasPostText() || hasMedia() || hasLinkPreview()) {

                    setInputEnabled(false)

                    val post = postMessageText.editableText.toString()


                    loader.visibility = View.VISIBLE

                    // A new post is sent as video when a live stream is attached, otherwise with MediaType.None.
                    postOptions!!.mediaType = if (mediaAdapter.items.any { it is MediaItem.LiveStream }) PostRequestOptionsDto.MediaType.Video else PostRequestOptionsDto.MediaType.None

                    isPosting = true

                    // The mapping runs inside the Observable, so it executes on the IO scheduler
                    // chosen by subscribeOn; items of any other kind are dropped by mapNotNull.
                    Observable.fromCallable<List<UploadMediaFile>> {
                        mediaAdapter.items
                                .mapNotNull {

                                    when (it) {
                                        is MediaItem.Gif -> UploadMediaFile.createGif(it.url)
                                        is MediaItem.Image -> UploadMediaFile.create(UploadMediaFileType.IMAGE, it.fileName, it.uri, requireActivity().applicationContext)
                                        is MediaItem.Video -> UploadMediaFile.create(UploadMediaFileType.VIDEO, it.fileName, it.uri, requireActivity().applicationContext)
                                        is MediaItem.LiveStream -> UploadMediaFile.createLiveStream(it.streamId)
                                        else -> null
                                    }
                                }
                    }
                            .flatMap { files: List<UploadMediaFile> ->
                                postsRepository.createPost(postOptions!!, post, mentionedUserIds, previewCardPresenter.previewUrl, files, object : UploadListener {
                                    // Each upload progress value is passed straight to the
                                    // progress bar.
                                    override fun onProgress(progress: Int) {
                                        progressBar.setProgress(progress)
                                    }
                                }, group)
                            }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .map { it.getOrThrow() }
                            .subscribeBy(onError = { e: Throwable ->
                                showPostError(BasicError(e))
                            }, onNext = { postResponse: Post ->
                                resolveMediaType(postResponse, isMeme)
                                localDataStorage.setLastPostedWall(postOptions!!.wall)

                                postResponse.group = group
                                postResponse.publishedAt = DateTime.now()
                                postResponse.content = post
                                PostEvents.publish(PostCreatedEvent(postResponse))
                                notifyPostChanged()
                                finishAfterPost()
                            }).addTo(disposables)
                }

            }
            else {
                CommentErrorView(activity).showNoConnection()
            }
        }
    }

    /**
     * Sends the edited text, the option flags, the wall and the mentions for postId. On failure
     * isPosting is reset and showPostError unlocks the input. On success PostUpdatedEvent is
     * published with the server's post before the screen leaves.
     */
    private fun setupSaveButton() {
        saveButton?.setOnClickListener {
            val request = UpdatePostRequest(
                    postMessageText.text.toString(),
                    postOptions!!.subscriberOnly,
                    postOptions!!.sharingDisabled,
                    postOptions!!.wall,
                    mentionedUserIds)
            isPosting = true
            setInputEnabled(false)

            postsRepository.updatePost(postId.toString(), request, textColor)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { it.getOrThrow() }
                    .subscribeBy(onError = {
                        isPosting = false
                        showPostError(BasicError(it))
                    }, onNext = { success ->
                        PostEvents.publish(PostUpdatedEvent(success.post))
                        notifyPostChanged()
                        finishAfterPost()
                    }).addTo(disposables)
        }
    }

    /**
     * Creates postOptions for the wall given in the arguments, so groupKey is required. The arrow
     * shows only when the account has more than one group: two groups show it, while one or none
     * hide it. The settings button is hidden when editing.
     */
    private fun setupPostSettings() {
        postOptions = PostRequestOptionsDto(groupKey!!, false, false, true, mediaType)
        val account: Account? = accountRepository.getCurrentAccount()
        val size = account?.groups?.size ?: 0
        postSettingsButton.setOnClickListener {
            // The button stays disabled until updateGroupLabel runs again, so a second picker
            // can't open meanwhile; the current wall's group is preselected.
            postSettingsButton.isEnabled = false
            val selected = postOptions?.wall?.let { account?.findGroup(it) }
            selectGroupNavigation.launchSelection(selected, ::onGroupSelected)
        }

        if (size > 1) {
            groupArrow.visibility = View.VISIBLE
        }
        else {
            groupArrow.visibility = View.GONE
        }

        if (actionType == ActionType.EDIT) {
            postSettingsButton.visibility = View.GONE
        }
        else {
            postSettingsButton.visibility = View.VISIBLE
        }

    }

    /**
     * Offers a photo or a video from the camera; the string is the dialog's tag.
     */
    private fun showAddFromCameraDialog() {
        hideKeyboard()
        val capabilities = EnumSet.of(MediaOption.TAKE_PHOTO, MediaOption.TAKE_VIDEO)

        mediaOptionsDialog(this, "PostOnWallFragment#showAddFromCameraDialog", capabilities,
                { capability ->
                    when (capability) {
                        MediaOption.TAKE_PHOTO -> {
                            takePhoto()
                        }

                        MediaOption.TAKE_VIDEO -> {
                            takeVideo()
                        }

                        else -> {
                        }
                    }
                }).show()

    }


    /**
     * Offers photos or a video from the gallery.
     */
    private fun showAddFromGalleryDialog() {
        hideKeyboard()
        val capabilities = EnumSet.of(MediaOption.GALLERY_PHOTOS, MediaOption.GALLERY_VIDEOS)

        mediaOptionsDialog(this, "PostOnWallFragment#showAddFromGalleryDialog", capabilities,
                { capability ->
                    when (capability) {
                        MediaOption.GALLERY_PHOTOS -> {
                            pickPhotos()
                        }

                        MediaOption.GALLERY_VIDEOS -> {
                            pickVideo()
                        }

                        else -> {
                        }
                    }
                }).show()

    }


    /**
     * Marks the exit as confirmed, then opens the chosen wall through the deep link handler.
     */
    private fun openGroupSelectionScreen() {
        exitConfirmed = true
        DeepLinkHandler.from(requireActivity()).openGroup(postOptions!!.wall)
    }


    /**
     * A new post shows only a cancel message; an edit adds a title and an edit-specific message.
     * Yes leaves through finishAfterPost, and since isPosting is still false then, that goes back
     * rather than to another wall. No clears exitConfirmed.
     */
    private fun showExitDialog() {
        var title: String? = null
        val text = if (postText == null) requireContext().resources.getString(R.string.cancel_post_dialog_text)
        else {
            title = requireContext().resources.getString(R.string.cancel_post_edit_dialog_title)
            requireContext().getString(R.string.cancel_post_edit_dialog_text)
        }

        alertDialog(this, "PostOnWallFragment#showExitDialog") { builder ->
            builder.setTitle(title)
            builder.setMessage(text)
            builder.setPositiveText(getString(R.string.yes_button))
            builder.setNegativeText(getString(R.string.no_button))
            builder.onPositive {
                finishAfterPost()
            }
            builder.onNegative {
                exitConfirmed = false
            }
            builder.onDismiss {
            }

        }.show()

    }


    /**
     * Locks or unlocks the buttons, media pickers and text together while a request runs.
     */
    private fun setInputEnabled(enabled: Boolean) {
        saveButton?.isEnabled = enabled
        postButton?.isEnabled = enabled
        addFromCamera.isEnabled = enabled
        addFromGallery.isEnabled = enabled
        postMessageText.isEnabled = enabled
    }



    /**
     * Focuses the text and forces the keyboard open once the reveal has ended.
     */
    private fun focusPostText() {
        postMessageText.requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(postMessageText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Example: oneFeed is false, the screen was opened for wall A and the post went to wall B, so
     * B's wall opens. Posting to A, or leaving without posting, sets exitConfirmed and goes back,
     * and handleBack then lets that through.
     */
    private fun finishAfterPost() {
        // A post made outside the feed in a different group opens that group's wall
        if (!oneFeed && groupKey != postOptions?.wall && isPosting) {
            openGroupSelectionScreen()
            return
        }
        exitConfirmed = true

        activity?.onBackPressed()
    }


    /**
     * Resets mentions, then opens Giphy. A picked gif with an image is appended; a pick with no
     * result adds nothing.
     */
    private fun openGifPicker() {
        mentionWatcher?.reset()

        giphyNavigation.pickGif {
            it?.image?.let { image ->
                mediaAdapter.addItem(MediaItem.Gif(it.id, image))
            }
        }
    }

    /**
     * Blank text counts as empty: "  \n" trims to nothing, so it alone never enables posting.
     */
    private fun hasPostText() = postMessageText.text.toString().trim { it <= ' ' }.isNotEmpty()

    private fun hasMedia() = mediaAdapter.itemCount > 0

    private fun hasLinkPreview() = previewCardPresenter.previewCard != null


    /**
     * True when the text differs from the original, with a missing original treated as "". For a
     * new post, any non-empty text counts as changed.
     */
    private fun hasTextChanged(): Boolean {
        return if (postMessageText.text != null) postMessageText.text.toString() != postText ?: "" else postText ?: "" != ""
    }

    private fun updatePostButtonState() {
        postButton?.isEnabled = postMessageText.text.toString().isNotEmpty()
    }


    /**
     * Re-enables the settings button, then resolves the current wall to a group of the current
     * account. The group field is overwritten even with null, but the label keeps its previous
     * text when no group matches. Needs a signed-in account and an existing postOptions.
     */
    private fun updateGroupLabel() {
        postSettingsButton.isEnabled = true
        accountRepository.getCurrentAccount()!!.let { account ->
            val selectedGroup = account.findGroup(postOptions!!.wall)
            group = selectedGroup
            if (selectedGroup != null) {
                groupName.text = selectedGroup.name
            }
        }
    }

    /**
     * Drops the dialog reference; setupOptionsButton builds a new one when it runs again.
     */
    override fun onDetach() {
        super.onDetach()
        optionsDialog = null
    }

    /**
     * Disposes pending requests so their callbacks never reach views that are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        disposables.clear()
    }

    /**
     * Called by the base class when the reveal has finished.
     */
    override fun onShowEnd() {
        focusPostText()
        isFocusedForPost = true
    }


    /**
     * Checks in a fixed order: a meme wins, then gif, video and image. A post with both a gif and
     * a video resolves to GIF.
     */
    private fun resolveMediaType(post: Post, isMeme: Boolean): PostTracking.MediaType {
        return if (isMeme) PostTracking.MediaType.Meme else if (post.hasGif()) PostTracking.MediaType.GIF else if (post.hasVideo()) PostTracking.MediaType.Video else if (post.hasImage()) PostTracking.MediaType.Photo else PostTracking.MediaType.None
    }

    /**
     * Hides the loader and re-enables input. An error code of 500 shows the server error text; any
     * other code shows the generic posting error.
     */
    private fun showPostError(error: BasicError) {
        loader.visibility = View.INVISIBLE
        if (error.errorCode == 500) {
            CommentErrorView(activity).showError(getString(R.string.server_error_try_again_later))
        }
        else {
            CommentErrorView(activity).showError(getString(R.string.error_posting))
        }
        setInputEnabled(true)
    }

    /**
     * Reports the change to the parent through the "on_post_change" result, keyed by the wall the
     * screen was opened for rather than the one chosen.
     */
    private fun notifyPostChanged() {
        setFragmentResult("on_post_change", bundleOf("group_key" to groupKey))
    }

    fun getBackgroundColor(): Int = themeColors(this).colorFor("post_background")

    fun getTabBarVisibility(): Int = View.GONE

    override fun getLayoutResId(): Int = R.layout.popup_newpost


    companion object {

        /**
         * Builds the bundle that onCreate reads. Null values and a negative postId are left out,
         * so onCreate keeps its defaults for them, such as postId 0.
         */
        fun buildArguments(groupKey: String?,
                           screenType: ScreenType?,
                           actionType: ActionType?,
                           postId: Long,
                           post: String?,
                           oneFeed: Boolean,
                           fabX: Int, fabY: Int,
                           liveStreamId: String?,
                           mentionedIds: List<Long>?): Bundle {


            return Bundle().apply {
                groupKey?.let { putString("groupKey", it) }
                screenType?.let { putSerializable("screenType", it) }
                actionType?.let { putSerializable("actionType", it) }
                postId.takeIf { it >= 0 }?.let {
                    putLong("postId", it)
                }

                post?.let { putString("postText", it) }

                mentionedIds?.let { putLongArray("post_mentions", it.toLongArray()) }

                // The reveal origin is read by CircularRevealFragment, not by this class.
                putInt(CircularRevealFragment.fabXKeyName, fabX)
                putInt(CircularRevealFragment.fabYKeyName, fabY)
                putBoolean("oneFeed", oneFeed)
                liveStreamId?.let { putString("live_Stream_id", it) }
            }
        }
    }

    /**
     * Concrete, injectable subclass; this is the class to create, since PostOnWallFragment is
     * abstract.
     */
    @AndroidEntryPoint(PostOnWallFragment::class)
    class EntryPoint : Hilt_PostOnWallFragment_EntryPoint()

    /**
     * COMMENT takes away the owner right in setupOptionsButton and never gets the save button.
     */
    enum class ScreenType {
        POST,
        COMMENT
    }

    /**
     * EDIT hides the group picker; EDIT with POST gives the save button and restores the old text.
     */
    enum class ActionType {
        CREATE,
        EDIT
    }

    /**
     * Picks several photos after asking permission. Example: three attached items including an
     * image, plus three picks, gives six, which is over five, so an error is shown and nothing is
     * added. Otherwise each valid result with a name is appended.
     */
    private fun pickPhotos() {
        galleryPhotoPicker.pickWithPermission { files ->
            // A post holds at most five media items
            val attached = if (mediaAdapter.items.filterIsInstance<MediaItem.Image>().any()) mediaAdapter.itemCount else 0
            if (attached + files.size > 5) {
                CommentErrorView(requireActivity()).showError(getString(R.string.error_posting_too_many_assets))
            }
            else {
                for (result in files) {
                    val name = result.name
                    if (result.isValid && !name.isNullOrBlank()) {
                        mediaAdapter.addItem(MediaItem.Image(result.uri, name))
                    }
                }
            }
        }
    }


    /**
     * Picks one video; an invalid result or one without a name is ignored.
     */
    private fun pickVideo() {
        galleryVideoPicker.pickSingle { result ->
            val name = result.name
            if (result.isValid && !name.isNullOrBlank()) {
                mediaAdapter.addItem(MediaItem.Video(result.uri, name))
            }
        }

    }

    /**
     * Captures a photo after asking permission and attaches it under the captured file's name.
     */
    private fun takePhoto() {
        cameraPhotoCapture.requestAndCapture { result ->
            mediaAdapter.addItem(MediaItem.Image(result.uri, result.file.name))
        }
    }

    /**
     * Captures a video the same way and attaches it under the captured file's name.
     */
    private fun takeVideo() {
        cameraVideoCapture.requestAndCapture { result ->
            mediaAdapter.addItem(MediaItem.Video(result.uri, result.file.name))
        }
    }

}
