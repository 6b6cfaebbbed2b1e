/*
 * Runs the comment composer view: it inflates its layout, routes button clicks and text edits to a
 * CommentInputWidgetVM, and draws that VM's LiveData and Rx streams back into the views. The host
 * calls bind with a lifecycle owner and VM, and attach with the AddCommentFragment, which enables
 * media pickers, the paywall and keyboard tracking; unbind and detach undo these. Each editText
 * state picks which buttons show for a new comment, a reply or an edit. Attachment, sticker and
 * sending streams drive the thumbnail, the sticker panel and the post buttons. Every view is
 * looked up through one cache keyed by resource id.
 */
package uk.co.valroro.widgets.comment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import java.util.EnumSet

import app.billing.domain.AccountSource
import theme.ThemeColors
import app.comments.AddCommentFragment
import app.comments.Attachment
import app.comments.GifAttachmentItem
import app.comments.PhotoMediaItem
import app.comments.VideoMediaItem
import app.account.confirmemail.FragmentUtils
import app.dialogs.DialogHelper
import dialogs.MediaPicker
import dialogs.MediaSource
import app.disposables.Disposer
import comments.CommentEvent
import keyboard.KeyboardVisibilityHelper
import media.Media
import app.autocomplete.AutoCompletionToken
import app.mvvm.Bindable
import mvvm.observerOf
import paywall.PaywallNavigator
import stickers.StickerPanelView
import uk.co.valroro.helpers.RoundRectCornerImageView
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.image.DImageView
import uk.co.valroro.theme.widget.text.DEditTextSelectable
import uk.co.valroro.theme.widget.text.DTextView
import uk.co.valroro.widgets.link.AddLinkWidget
import app.widget.TextViewStyler
import views.bindClick
import views.bindFocusChange
import app.util.ViewUtils
import app.comments.input.CommentInputState
import app.comments.input.CommentInputWidgetVM
import app.comments.input.MediaMode
import app.comments.input.StickerFragmentVisibility

class CommentInputWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Bindable<CommentInputWidgetVM>, Disposer {


    // region Callbacks
    private val focusObserver = Observer<Boolean> { enabled ->
        if (!enabled) (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable?)?.clearFocus()

        // Observes vm.postingAllowed (registered in bind). A false value clears focus first, then
        // disables the save button and the text field; a true value re-enables both.
        ViewUtils.setDisabled(getCachedView(R.id.add_comment_save) as DTextView, !enabled)

        ViewUtils.setDisabled(getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable, !enabled)
        ViewUtils.setDisabled(getCachedView(R.id.add_comment_save) as DTextView, !enabled)

        // Runs on every emission, true or false, so any change in posting permission also closes
        // the soft keyboard.
        ViewUtils.hideKeyboard(this)
    }

    // region Overrides
    override var trash: CompositeDisposable = CompositeDisposable()
    // endregion

    private val viewStateLiveData = observerOf(::viewStateChange)
    /**
     * observerOf wraps each private render method as an Observer, so bind and unbind can register
     * and remove the very same instance.
     */
    private val stickerVisibilityLiveData = observerOf(::updateStickerVisibility)
    private val mediaLiveData = observerOf(::updateMediaPreview)
    private val sendingLiveData = observerOf(::setPostEnabled)
    /**
     * Forwards subscriptionState events to onCommentEvent, which handles only paywall and
     * email-confirmation events.
     */
    private val commentEventObserver = Observer<CommentEvent?> { event -> onCommentEvent(event) }

    /**
     * Set by attach. The media pickers return early while hostFragment is null, so they do nothing
     * before attach or after detach.
     */
    private var hostFragment: AddCommentFragment? = null
    /**
     * Also set by attach. Paywall events are dropped while this is null.
     */
    private var paywallNavigator: PaywallNavigator? = null
    /**
     * Built in attach on the activity's root view. It feeds the media bar visibility and the
     * keyboard height used for the sticker panel.
     */
    private var keyboardHelper: KeyboardVisibilityHelper? = null

    // endregion


    // region Views
    private var stickersView: StickerPanelView? = null
    /**
     * Found in the activity, not in this widget's layout, so it is null until attach has run.
     */
    private var stickersContainer: FrameLayout? = null
    private var lifecycleOwner: LifecycleOwner? = null

    override var vm: CommentInputWidgetVM? = null
    /**
     * Maps resource ids to found views. Only non-null lookups are stored; see getCachedView.
     */
    private val viewCache = mutableMapOf<Int, View>()
    // endregion

    // region Initialisation
    init {
        // The widget fills its parent's width and wraps its content height.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // Inflating with attachToRoot true adds the layout's children to this FrameLayout, which
        // getCachedView needs before any lookup below.
        LayoutInflater.from(context)
            .inflate(R.layout.widget_comment_input, this, true)

        // Clicks only forward to the VM. While vm is null, before bind, each click does nothing.
        getCachedView(R.id.add_comment_sticker_mode_icon)?.bindClick {
            vm?.resetInputState()
        }

        getCachedView(R.id.add_comment_btn_image)?.bindClick {
            vm?.requestImagePicker()
        }

        getCachedView(R.id.add_comment_btn_gif)?.bindClick {
            vm?.requestGifPicker()
        }

        getCachedView(R.id.add_comment_btn_remove_media)?.bindClick {
            vm?.clearAttachments()
        }

        getCachedView(R.id.add_comment_post_button)?.bindClick {
            vm?.submit()
        }

        getCachedView(R.id.add_comment_btn_stop_reply)?.bindClick {
            vm?.clearEditTarget()
        }

        getCachedView(R.id.add_comment_cancel)?.bindClick {
            vm?.deleteCurrentComment()
        }

        getCachedView(R.id.add_comment_save)?.bindClick {
            vm?.updateComment()
        }

        (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The VM re-checks whether submitting is allowed after every edit. bind adds a
                // second watcher, vm.textWatcher, beside this one.
                vm?.updateSubmitEnabled()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).bindFocusChange { _, hasFocus ->
            if (hasFocus) {
                // Posting eligibility is checked only when the field gains focus, not when it
                // loses it.
                vm?.checkCanPost()
            }
        }

        (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).setHintTextColor(
            ThemeColors.withAlpha(ThemeColors.of(context).color("post_text"), 0.4f)
        )
        // Post and save start disabled until submitEnabledLiveData emits a value after bind.
        setPostEnabled(false)
    }
    // endregion

    // region Attach

    fun attach(fragment: AddCommentFragment, paywallNavigation: PaywallNavigator) {

        hostFragment = fragment
        paywallNavigator = paywallNavigation

        // requireActivity throws if the fragment is not attached to an activity.
        val activity = fragment.requireActivity()
        stickersContainer = activity.findViewById(R.id.add_comment_stickers_view_container)
        // Falls back to the window's decor view when the activity has no root_view.
        val rootView = activity.findViewById<View>(R.id.root_view) ?: activity.window.decorView


        keyboardHelper = KeyboardVisibilityHelper(rootView).apply {
            val keyboardVisible = isKeyboardVisible()
            // Applies the current keyboard state at once. The media bar is gone while the keyboard
            // is hidden.
            ViewUtils.setGone(getCachedView(R.id.add_comment_media_bar_layout) as LinearLayout, !keyboardVisible)
        }

        // After that, every keyboard visibility change toggles the media bar the same way.
        keyboardHelper?.setOnVisibilityChanged { event ->
            ViewUtils.setGone(getCachedView(R.id.add_comment_media_bar_layout) as LinearLayout, !event.isVisible)
        }
    }

    /**
     * Only hostFragment is cleared and keyboard tracking stopped. paywallNavigator and
     * stickersContainer keep their values.
     */
    fun detach() {
        hostFragment = null

        keyboardHelper?.stop()
    }

    private fun confirmReplaceMedia(mediaPicker: MediaMode) {
        // Asks before swapping existing media. Only the listener's click forwards the chosen mode
        // to onMediaPickerSelected; other dismissals leave the attachments as they are.
        DialogHelper.showDialog(context,
                                  context.getString(R.string.warning),
                                  context.getString(R.string.warning_replace_post_media), context.getString(R.string.replace), null,
                                  DialogInterface.OnClickListener { _, _ ->
                                      vm?.onMediaPickerSelected(mediaPicker)
                                  })
    }

    // endregion

    // region Text
    // Replaces a leading "@oldName" mention in the text with newName
    private fun buildMentionText(text: String, oldName: String, newName: String): String {
        // The old mention is matched as "@" plus oldName, while newName already carries its own
        // "@". Example: text "@bob hi", oldName "bob", newName "@amy": idx is 4, sub is " hi", and
        // the result is "@amy", a space, then " hi". If the text does not start with the old
        // mention, the draft text follows newName after a space.
        var result = newName
        // With an empty oldName the test reduces to a leading "@". Then only that character is
        // dropped: "@x hi" becomes newName + " x hi".
        if (text.startsWith("@$oldName")) {
            val idx = oldName.length + 1
            val sub = text.substring(idx)
            result += " $sub"
        } else if (text.isNotEmpty()) {
            result += " $text"
        }
        return result
    }

    private fun setCommentText(view: TextView, text: String) {
        // The filter removes itself once the text contains the token
        vm?.mentionFilter = { token: AutoCompletionToken ->
            val matched = text.contains(token.text ?: "", false)
            if (matched) {
                // Removing the filter inside its own call means any later token is no longer
                // checked against this text.
                vm?.mentionFilter = null
            }
            !matched
        }

        view.text = text
    }

    private fun showMediaThumbnail(item: Attachment) {
        // The play overlay shows only for video attachments.
        ViewUtils.setGone(getCachedView(R.id.add_comment_btn_play) as RelativeLayout, item.type != Media.MediaType.Video)

        (getCachedView(R.id.add_comment_media_thumb) as RelativeLayout?)?.also(ViewUtils::show)
        // The thumbnail container is shown, and both its image and gif children are hidden, before
        // render draws the item into the container.
        val imageView = getCachedView(R.id.add_comment_media_thumb) as RelativeLayout?
        imageView?.also { it.findViewById<RoundRectCornerImageView?>(R.id.add_comment_media_thumb_image)?.also(ViewUtils::hide) }
        val imageView2 = getCachedView(R.id.add_comment_media_thumb) as RelativeLayout?
        imageView2?.also { it.findViewById<RoundRectCornerImageView?>(R.id.add_comment_media_thumb_gif)?.also(ViewUtils::hide) }
        item.render((getCachedView(R.id.add_comment_media_thumb) as RelativeLayout))
    }
    // endregion

  // region MediaPicker input

  private fun pickGalleryImage(fragment: AddCommentFragment, viewModel: CommentInputWidgetVM) {
    // An attachment is added only on success with a non-blank display name; otherwise the pick is
    // dropped silently.
    fragment.pickImage.launch { result ->
      val displayName = result.displayName
      if (result.isSuccess && displayName != null && !displayName.isBlank()) {
        viewModel.addAttachment(listOf<Attachment>(PhotoMediaItem(result.uri, displayName)))
      }
    }
  }

  /**
   * The same rule as pickGalleryImage, but it wraps the result as a VideoMediaItem.
   */
  private fun pickGalleryFile(fragment: AddCommentFragment, viewModel: CommentInputWidgetVM) {
    fragment.pickVideo.launch { result ->
      val displayName = result.displayName
      if (result.isSuccess && displayName != null && !displayName.isBlank()) {
        viewModel.addAttachment(listOf<Attachment>(VideoMediaItem(result.uri, displayName)))
      }
    }
  }

  /**
   * Unlike the gallery paths, no success check is made; the captured file's name is used as the
   * display name.
   */
  private fun takePhoto(fragment: AddCommentFragment, viewModel: CommentInputWidgetVM) {
    fragment.captureImage.launch { result ->
      viewModel.addAttachment(listOf<Attachment>(PhotoMediaItem(result.uri, result.file.name)))
    }

  }

  private fun takeVideo(fragment: AddCommentFragment, viewModel: CommentInputWidgetVM) {
    fragment.captureVideo.launch { result ->
      viewModel.addAttachment(listOf<Attachment>(VideoMediaItem(result.uri, result.file.name)))
    }
  }

  /**
   * The VM is captured when the picker launches, so the result goes to that VM even if a rebind
   * happens meanwhile. A null result adds nothing.
   */
  fun pickGif() {
    val fragment = hostFragment ?: return
    val currentVm = vm ?: return

    fragment.giphyNavigation.launch { result ->
      if (result != null) {
        currentVm.addAttachment(listOf<Attachment>(GifAttachmentItem(result)))
      }
    }
  }

  /**
   * The keyboard is hidden even when the method then returns early for a missing fragment or VM.
   */
  fun startMediaPicker() {
    ViewUtils.hideKeyboard(this)

    val fragment = hostFragment ?: return
    val viewModel = vm ?: return
    val sources = EnumSet.of<MediaSource>(
      MediaSource.TAKE_PHOTO, MediaSource.TAKE_VIDEO, MediaSource.GALLERY_PHOTOS, MediaSource.GALLERY_VIDEOS
    )
    // Each of the four offered sources maps to its own launcher. The else branch ignores any other
    // value the picker might report.
    MediaPicker.create(fragment, "CommentInputWidget#startMediaPicker", sources) {
      when (it) {
        MediaSource.TAKE_PHOTO -> takePhoto(fragment, viewModel)
        MediaSource.TAKE_VIDEO -> takeVideo(fragment, viewModel)
        MediaSource.GALLERY_PHOTOS -> pickGalleryImage(fragment, viewModel)
        MediaSource.GALLERY_VIDEOS -> pickGalleryFile(fragment, viewModel)
        else -> {}
      }
    }.show()
  }
  // endregion

  //region Stickers
  private val stickersHeight: Int
    get() {
      // The height is 0 unless the helper reports a positive keyboard height. For example, a
      // keyboard of 700 px and a bar dimension of 120 px give 820 px.
      var height = 0
      // Elvis binds tighter than >, so this reads (keyboardHeight ?: 0) > 0, and a missing helper
      // counts as 0.
      if (keyboardHelper?.keyboardHeight() ?: 0 > 0) {
        height += resources.getDimension(R.dimen.stickers_media_bar_height).toInt()
        height += keyboardHelper?.keyboardHeight() ?: 0
      }
      return height
    }
  // endregion

  // region Actions
  fun clearDraft() {
    vm?.clearDraft()
  }

  /**
   * Without a bound VM, the widget reports no input and does not consume back presses.
   */
  fun hasInput(): Boolean = vm?.hasInput() ?: false

  fun onBackPressed(): Boolean = vm?.onBackPressed() ?: false

  /**
   * vm is stored first, so the click handlers set up in init start reaching it.
   */
  override fun bind(owner: LifecycleOwner, vm: CommentInputWidgetVM) {
    this.vm = vm
    lifecycleOwner = owner

    vm.subscribePreviewCards()

    vm.editText.observe(owner, viewStateLiveData)

    vm.stickerVisibilityLiveData.observe(owner, stickerVisibilityLiveData)

    vm.attachmentsLiveData.observe(owner, mediaLiveData)

    vm.submitEnabledLiveData.observe(owner, sendingLiveData)

    (getCachedView(R.id.add_comment_add_link) as AddLinkWidget).bind(owner, vm.commentDraft)

    vm.subscriptionState.observe(owner, commentEventObserver)

    // Each stream is subscribed on the io scheduler and observed on the main thread, so the view
    // work in these handlers runs on the UI thread. The disposables go into trash and are cleared
    // in unbind.
    addDisposables(
        vm.openMediaPicker.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                when (it) {
                    // GIF opens the Giphy launcher; IMAGES opens the camera and gallery chooser.
                    // Any other mode is ignored.
                    MediaMode.GIF -> pickGif()
                    MediaMode.IMAGES -> startMediaPicker()
                    else -> {}
                }
            }, { t -> }),
        vm.showReplaceAttachment.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ confirmReplaceMedia(it) }, { t -> }),
        vm.resetInput.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).setText("")
                // After a reset, the field is emptied and the keyboard closed.
                ViewUtils.hideKeyboard(this)
            }, { t -> }),
        vm.resetEditComment.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, { t -> })
    )

    (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).addTextChangedListener(vm.textWatcher)

    // focusObserver is registered last, after the VM's text watcher has been attached.
    vm.postingAllowed.observe(owner, focusObserver)

  }

  /**
   * This mirrors bind: it removes the VM's text watcher and every observer, then disposes the Rx
   * subscriptions. The watcher added in init stays.
   */
  override fun unbind() {
    (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).removeTextChangedListener(vm?.textWatcher)
    (getCachedView(R.id.add_comment_add_link) as AddLinkWidget).unbind()
    // The VM is disposed before its observers are removed here.
    vm?.dispose()

    vm?.editText?.removeObserver(viewStateLiveData)
    vm?.stickerVisibilityLiveData?.removeObserver(stickerVisibilityLiveData)
    vm?.attachmentsLiveData?.removeObserver(mediaLiveData)
    vm?.submitEnabledLiveData?.removeObserver(sendingLiveData)
    vm?.postingAllowed?.removeObserver(focusObserver)
    vm?.subscriptionState?.removeObserver(commentEventObserver)

    lifecycleOwner = null

    clearDisposables()
  }

  // endregion

  // region CallbacksImpl
  private fun onCommentEvent(event: CommentEvent?) {
    // Sources are sorted with AccountSource's comparator, then mapped to their values and
    // collected into a set for the paywall. onPurchased runs only on PurchaseSuccess.
    if (event is CommentEvent.ShowPaywall) {
      paywallNavigator?.let { navigator ->
        navigator.showPaywall(event.sources.sortedWith(AccountSource.comparator()).map { it.value() }.toSet()) { result ->
          if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
            event.onPurchased.invoke()
          }
        }
      }
    } else if (event is CommentEvent.ConfirmEmail) {
      // The confirm-email screen is shown only when an enclosing fragment is found.
      ViewUtils.findFragment(this)?.also(FragmentUtils::showConfirmEmail)
    }
  }

  private fun updateMediaPreview(list: List<Attachment>) {
    // Only the first attachment is previewed; an empty list hides the thumbnail.
    if (list.isEmpty()) {
      hideMediaThumbnail()
    } else {
      showMediaThumbnail(list[0])
    }
  }

  fun hideMediaThumbnail() {
    (getCachedView(R.id.add_comment_media_thumb) as RelativeLayout?)?.visibility = GONE
  }

  private fun setPostEnabled(enabled: Boolean) {
    (getCachedView(R.id.add_comment_post_button) as DTextView).also { TextViewStyler.setEnabled(it, enabled) }
    (getCachedView(R.id.add_comment_save) as DTextView).also { TextViewStyler.setEnabled(it, enabled) }
  }

  private fun updateStickerVisibility(visibility: StickerFragmentVisibility) {
    val threadName = Thread.currentThread().name
    "input : $visibility Thread $threadName"
    if (visibility == StickerFragmentVisibility.Hidden) {
      (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable?)?.also { ViewUtils.setDisabled(it, vm?.postingAllowed?.value == false) }
      // The container collapses to zero height, drops its views and stops the panel, so the next
      // Visible state builds a fresh StickerPanelView.
      stickersContainer?.also { it.layoutParams.height = 0
        it.removeAllViews()
        it.isSelected = false
        stickersView?.stop()
        stickersView = null
      }
      } else if (visibility == StickerFragmentVisibility.Idle) {

      } else {
        // The panel is built 200 ms after the keyboard-hide request, on the text view's handler.
        // Its height comes from whatever keyboardHelper reports at that moment.
        if (visibility is StickerFragmentVisibility.Visible) {
          val ctx: Context = this@CommentInputWidget.context ?: return
          (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable?)?.also(ViewUtils::hideKeyboard)

          (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable?)?.postDelayed({
            showStickersPanel(ctx)
          }, 200)
        }

    }
  }

  private fun viewStateChange(state: CommentInputState) {
    var username = ""

    // While loading, cancel and post are hidden, save is disabled and the spinner shows. vm.state
    // is left unchanged in this branch.
    if (state.isLoading) {
      (getCachedView(R.id.add_comment_cancel) as DTextView).also(ViewUtils::hide)
      (getCachedView(R.id.add_comment_save) as DTextView).also { ViewUtils.setEnabled(it, false) }
      (getCachedView(R.id.add_comment_post_button) as DTextView).also(ViewUtils::hide)

      (getCachedView(R.id.add_comment_progress) as ProgressBar).also(ViewUtils::show)

    } else {

      (getCachedView(R.id.add_comment_progress) as ProgressBar).also(ViewUtils::hide)

      // Sticker mode, like replying, shows the post button and hides the edit controls, but it
      // also hides the info row.
      if (state is CommentInputState.StickerMode) {
        (getCachedView(R.id.add_comment_sticker_mode_icon) as DImageView).also(ViewUtils::show)
        (getCachedView(R.id.add_comment_post_button) as DTextView).also(ViewUtils::show)
        (getCachedView(R.id.add_comment_cancel) as DTextView).also(ViewUtils::hide)
        (getCachedView(R.id.add_comment_save) as DTextView).also(ViewUtils::hide)

        (getCachedView(R.id.add_comment_layout_info) as LinearLayout).also(ViewUtils::hide)

      } else if (state is CommentInputState.Replying) {
        val replying = state
        (getCachedView(R.id.add_comment_sticker_mode_icon) as DImageView).also(ViewUtils::show)
        (getCachedView(R.id.add_comment_post_button) as DTextView).also(ViewUtils::show)
        (getCachedView(R.id.add_comment_cancel) as DTextView).also(ViewUtils::hide)
        (getCachedView(R.id.add_comment_save) as DTextView).also(ViewUtils::hide)

        (getCachedView(R.id.add_comment_layout_info) as LinearLayout).also(ViewUtils::show)
        (getCachedView(R.id.add_comment_btn_stop_reply) as DImageView).also(ViewUtils::show)
        username = "@${replying.name()}"
        // The label is parsed as HTML, so markup in the replying_to_label string resource renders
        // as styled text.
        val label = resources.getString(R.string.replying_to_label, username)
        (getCachedView(R.id.add_comment_info_text) as DTextView?)?.text = HtmlCompat.fromHtml(label, HtmlCompat.FROM_HTML_MODE_COMPACT)

        val current = vm?.commentState
        // The check reads vm.commentState before vm.state is assigned at the end of this method.
        // If it already holds a Replying with the same name, the draft, cursor and keyboard are
        // left as they are.
        if (current !is CommentInputState.Replying || current.name() != replying.name()) {
        val oldName = if (current is CommentInputState.Replying) current.name() else ""

        val draftText = (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).text.toString()
        val text = buildMentionText(draftText, oldName, username)
        (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).also { setCommentText(it, text) }
        // The cursor goes to the end of the rewritten text, after the new mention.
        if (text.isNotEmpty()) (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).setSelection(text.length)
        (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).requestFocus()
        (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).also(ViewUtils::showKeyboard)
        }

      } else if (state is CommentInputState.Editing) {
        (getCachedView(R.id.add_comment_sticker_mode_icon) as DImageView).also(ViewUtils::hide)
        (getCachedView(R.id.add_comment_post_button) as DTextView).also(ViewUtils::hide)
        (getCachedView(R.id.add_comment_cancel) as DTextView).also(ViewUtils::show)
        (getCachedView(R.id.add_comment_save) as DTextView).also(ViewUtils::show)

        (getCachedView(R.id.add_comment_layout_info) as LinearLayout).also(ViewUtils::show)
        (getCachedView(R.id.add_comment_btn_stop_reply) as DImageView).also(ViewUtils::hide)

        // The draft is replaced with the comment's existing text only when commentState is not
        // already Editing. username is reused here to hold that text, not a name.
        if (vm?.commentState !is CommentInputState.Editing) {
          (getCachedView(R.id.add_comment_info_text) as DTextView?)?.text = vm?.infoLabel
          username = state.text()?.toString() ?: ""

          (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).also { setCommentText(it, username) }
          if (username.isNotEmpty()) {
            (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).setSelection(username.length)
          }
          (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).requestFocus()
          (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable).also(ViewUtils::showKeyboard)
        }
      }

      // Only non-loading states are written back to the VM. States other than the three handled
      // above only hide the spinner.
      vm?.state = state
    }
  }
//endregion

  // region Widget
  private fun showStickersPanel(context: Context) {
    // Tracking is restarted here because detach stops the helper.
    keyboardHelper?.start()

    (getCachedView(R.id.add_comment_comment_text) as DEditTextSelectable?)?.also { ViewUtils.setDisabled(it, true) }

    stickersContainer?.also { c ->
      c.layoutParams.height = stickersHeight

      StickerPanelView(context = context).also {
        // Requires bind to have run: lifecycleOwner and vm are dereferenced with !!, which throws
        // if either is null.
        it.bind(lifecycleOwner!!, vm!!.stickerPicker)
        stickersView = it
        vm?.stickerPicker?.start()
        stickersView?.also { panel ->
          c.addView(panel)
        }
      }

    }
    // Marks the sticker-mode icon as selected while the panel is open.
    getCachedView(R.id.add_comment_sticker_mode_icon)?.also { (it as ImageView).isSelected = true }
  }
  // endregion

  /** The composer edits a comment, or holds what the member started to write. */
  fun isEditMode() = vm?.commentState is CommentInputState.Editing
  /**
   * Same result as hasInput.
   */
  fun isBusy() = hasInput()

  /**
   * Lazy lookup: the first call for an id searches the hierarchy and caches a non-null result. Ids
   * not found return null and are searched again on every call.
   */
  fun getCachedView(id: Int): View? {
    val cached = viewCache[id]
    return cached ?: run {
      val view = findViewById<View?>(id)
      if (view != null) viewCache[id] = view
      view
    }
  }
}
