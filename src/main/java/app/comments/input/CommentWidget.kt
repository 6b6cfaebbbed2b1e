/*
 * Renders one comment row and keeps it in step with a CommentViewModel through LiveData observers.
 * bind clears any earlier binding and hands the sub-view models to the paragraph, link, image list
 * and dot-menu child widgets. It then registers the field-held observers and pushes current values
 * straight into the views. Each state emission fills in the name, badges, indent, reply controls,
 * avatar, date and like controls, while itemTypes decides which content children are shown.
 */
package app.comments.input

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import badges.BadgeRenderer

import app.ui.ThemeColor

import com.bumptech.glide.Glide

import mentions.dpToPx

import app.platform.CountFormatter

import images.ImageLoader

import app.mvvm.Bindable
import app.mvvm.booleanObserver
import app.mvvm.observerOf

import io.reactivex.disposables.CompositeDisposable

import styling.applyFilter
import styling.applyStyle

import theme.blendColors
import theme.styler

import uk.co.valroro.disciple.core.kernel.model.value.Badge
import uk.co.valroro.lib.androidx.lifecycle.SingleUseEvent
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.image.DImageView
import uk.co.valroro.ui.VerifiedImageHolder
import uk.co.valroro.widgets.dotmenu.DotMenuWidget
import uk.co.valroro.widgets.image.ImageHorizontalListWidget
import uk.co.valroro.widgets.link.CommentLinkWidget
import uk.co.valroro.widgets.paragraph.ParagraphWidget

import app.ui.setVisible

import app.comment.view.WallComponent

class CommentWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), Bindable<CommentViewModel> {

    /**
     * Backing field for vm; it is null while unbound, which the click listeners rely on to ignore
     * taps.
     */
    private var viewModel: CommentViewModel? = null

    override var vm: CommentViewModel?
        get() = viewModel
        set(value) {
            viewModel = value
        }

    var owner: LifecycleOwner? = null
    /**
     * Replaced in unbind after dispose, because a disposed CompositeDisposable disposes anything
     * added later instead of holding it.
     */
    var disposables = CompositeDisposable()

    init {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // attachToRoot is true, so the inflated views become children of this FrameLayout and
        // every findViewById below searches them.
        LayoutInflater.from(context).inflate(R.layout.widget_comment, this, true)
        // Every listener reads vm? at click time, so taps before bind or after unbind do nothing;
        // the like button and the count share onLikeClicked, and the avatar and the name share
        // onAuthorClicked.
        findViewById<TextView>(R.id.comment_action_reply).setOnClickListener {
            vm?.onReplyClicked()
        }
        findViewById<TextView>(R.id.comment_action_view_replies).setOnClickListener {
            vm?.onShowRepliesClicked()
        }
        findViewById<RelativeLayout>(R.id.comment_like_comment_button).setOnClickListener {
            vm?.onLikeClicked()
        }
        findViewById<TextView>(R.id.comment_likes_count).setOnClickListener {
            vm?.onLikeClicked()
        }
        findViewById<VerifiedImageHolder>(R.id.comment_image_holder).setOnClickListener {
            vm?.onAuthorClicked()
        }
        findViewById<RelativeLayout>(R.id.comment_name_container).setOnClickListener {
            vm?.onAuthorClicked()
        }
    }

    /**
     * Order matters: unbind detaches the previous view model while vm still points at it, then the
     * new one is stored, observed and has its current values applied. itemTypes is observed here
     * rather than in observeViewModel, though unobserveViewModel still removes it.
     */
    override fun bind(owner: LifecycleOwner, vm: CommentViewModel) {
        unbind()
        this.vm = vm
        this.owner = owner
        unobserveViewModel()
        observeViewModel(owner, vm)
        applyInitialState(vm)
        vm.itemTypes.observe(owner, componentsObserver)
    }

    /**
     * Observers are held as fields so that the exact instance passed to observe can later be
     * passed to removeObserver.
     */
    val commentObserver: Observer<CommentData> = observerOf<CommentData>(this::setComment)

    /**
     * A null emission leaves the row unchanged.
     */
    private fun setComment(comment: CommentData?) {
        comment?.let {
            findViewById<TextView>(R.id.comment_statusitem_nametext).apply {
                text = comment.name
                if (comment.showBadges) {
                    // Badges are ordered by ascending position, and at most the first three are
                    // drawn after the name; a null list draws none.
                    comment.badges
                        ?.let { it.sortedWith(Comparator<Badge> { badge1, badge2 -> compareValues(badge1.position, badge2.position) }) }
                        ?.let { it.take(3) }
                        ?.let {
                            BadgeRenderer.addBadges(this, it, 10F, 0F)
                        }
                }
            }
            findViewById<VerifiedImageHolder>(R.id.comment_image_holder).apply {
                // The indent is 56 dp per nesting level: level 0 gets no left margin, and level 2
                // gets dpToPx(112).
                val horizontalTab = 56
                val params: RelativeLayout.LayoutParams = layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = this@CommentWidget.dpToPx(horizontalTab * comment.level).toInt()
                layoutParams = params
            }
            // Any replyState not listed here leaves both the view-replies text and the spinner as
            // they were.
            when (comment.replyState) {
                Reply.SHOW_MORE_REPLIES,
                Reply.SHOW_REPLIES -> {
                    // A prevPageCount of 1 uses the singular text; any other count, such as 4, is
                    // formatted into the plural string as "4".
                    findViewById<TextView>(R.id.comment_action_view_replies).text = if (comment.prevPageCount == 1) {
                        findViewById<TextView>(R.id.comment_action_view_replies).context.getString(R.string.comment_view_reply)
                    } else {
                        findViewById<TextView>(R.id.comment_action_view_replies).context
                            .getString(R.string.comment_view_more_replies, comment.prevPageCount.toString())
                    }
                    findViewById<TextView>(R.id.comment_action_view_replies).setVisibility(View.VISIBLE)
                    findViewById<ProgressBar>(R.id.comment_replies_progress).setVisibility(View.GONE)
                }
                Reply.SHOW_ONE_REPLY -> {
                    findViewById<TextView>(R.id.comment_action_view_replies).text = findViewById<TextView>(R.id.comment_action_view_replies).context
                        .getString(R.string.comment_view_reply)
                    findViewById<TextView>(R.id.comment_action_view_replies).setVisibility(View.VISIBLE)
                    findViewById<ProgressBar>(R.id.comment_replies_progress).setVisibility(View.GONE)
                }
                Reply.NONE -> {
                    findViewById<TextView>(R.id.comment_action_view_replies).setVisibility(View.GONE)
                    findViewById<ProgressBar>(R.id.comment_replies_progress).setVisibility(View.GONE)
                }
                Reply.LOADER -> {
                    // INVISIBLE rather than GONE keeps the text's layout space while the spinner
                    // shows.
                    findViewById<TextView>(R.id.comment_action_view_replies).visibility = View.INVISIBLE
                    findViewById<ProgressBar>(R.id.comment_replies_progress).visibility = View.VISIBLE
                }
                else -> Unit
            }
            findViewById<TextView>(R.id.comment_action_reply).visibility = if (comment.canReply) View.VISIBLE else View.GONE
            // A null avatarUrl is passed as an empty string, and the comment id is widened to
            // Long.
            ImageLoader.loadAvatar(comment.avatarUrl.orEmpty(),
                    findViewById<VerifiedImageHolder>(R.id.comment_image_holder).findViewById<View>(R.id.profile_image) as ImageView,
                    comment.id.toLong(),
                    comment.avatarFallback
                )
            findViewById<VerifiedImageHolder>(R.id.comment_image_holder).isVerified = comment.isVerified
            findViewById<TextView>(R.id.comment_statusitem_date).text = comment.date
            updateLikeState(comment)
        }
    }

    /**
     * When likes are disabled, only the icon and the count are hidden; the spinner is not touched.
     */
    fun updateLikeState(comment: CommentData) {
        findViewById<DImageView>(R.id.comment_like_comment_button_icon).setVisible(comment.likesEnabled)
        findViewById<TextView>(R.id.comment_likes_count).setVisible(comment.likesEnabled)
        if (comment.likesEnabled) {
            findViewById<DImageView>(R.id.comment_like_comment_button_icon).isSelected = comment.isLiked
            findViewById<TextView>(R.id.comment_likes_count)?.apply {
                // The count is styled post_tint when liked and post_detail otherwise.
                this.applyStyle(this.styler().styleFor(if (comment.isLiked) "post_tint" else "post_detail"))
                text = CountFormatter.format(comment.likeCount)
            }
            // Overrides the visibility set above: a count of 0 stays hidden even with likes
            // enabled.
            findViewById<TextView>(R.id.comment_likes_count).setVisibility(if (comment.likeCount > 0) View.VISIBLE else View.GONE)

            // While a like is pending, the icon is swapped for the spinner, and it is swapped back
            // when the like ends.
            if (comment.likeInProgress) {
                findViewById<DImageView>(R.id.comment_like_comment_button_icon).setVisibility(View.GONE)
                findViewById<ProgressBar>(R.id.comment_like_comment_button_progress).setVisibility(View.VISIBLE)
            } else {
                findViewById<DImageView>(R.id.comment_like_comment_button_icon).setVisibility(View.VISIBLE)
                findViewById<ProgressBar>(R.id.comment_like_comment_button_progress).setVisibility(View.GONE)
            }
        }
    }

    val stickerImageObserver = observerOf<String>(this::setStickerImage)

    /**
     * Fed by loadingVisible in observeViewModel, so the selected background follows that value.
     */
    val selectedObserver = booleanObserver(this::setCommentSelected, false)

    val highlightObserver = observerOf<SingleUseEvent<Boolean>>(this::setCommentHighlighted)

    val componentsObserver = observerOf<List<WallComponent>>(this::setComponentVisibility)

    /**
     * Each of the four content children is visible only when its WallComponent is in the list; an
     * empty list hides all four.
     */
    private fun setComponentVisibility(itemTypes: List<WallComponent>) {
        statusParagraph.visibility = if (itemTypes.contains(WallComponent.PARAGRAPH)) View.VISIBLE else View.GONE
        postLink.visibility = if (itemTypes.contains(WallComponent.LINKS)) View.VISIBLE else View.GONE
        imageContainer.visibility = if (itemTypes.contains(WallComponent.IMAGE_LIST)) View.VISIBLE else View.GONE
        stickerImageView.visibility = if (!itemTypes.contains(WallComponent.STICKER)) View.GONE else View.VISIBLE
    }

    /**
     * Observers are removed before vm is cleared, because removal goes through vm?.
     */
    override fun unbind() {
        vm?.state?.removeObserver(commentObserver)
        disposables.dispose()
        disposables = CompositeDisposable()
        unobserveViewModel()
        vm = null
    }

    /**
     * Child widgets are bound first, then the four LiveData sources, all with the same owner, so
     * they stop delivering together when that owner is destroyed.
     */
    fun observeViewModel(owner: LifecycleOwner, vm: CommentViewModel) {
        statusParagraph.bind(owner, vm.paragraphVm)
        postLink.bind(owner, vm.linkVm)
        imageContainer.bind(owner, vm.imageListVm)
        threeDotsMenu.bind(owner, vm.popupMenu)
        vm.state.observe(owner, commentObserver)
        vm.stickerText.observe(owner, stickerImageObserver)
        vm.loadingVisible.observe(owner, selectedObserver)
        vm.toggleEvents.observe(owner, highlightObserver)
    }

    /**
     * With vm null, only the child widgets are unbound.
     */
    fun unobserveViewModel() {
        statusParagraph.unbind()
        postLink.unbind()
        imageContainer.unbind()
        threeDotsMenu.unbind()
        vm?.itemTypes?.removeObserver(componentsObserver)
        vm?.stickerText?.removeObserver(stickerImageObserver)
        vm?.loadingVisible?.removeObserver(selectedObserver)
        vm?.toggleEvents?.removeObserver(highlightObserver)
        vm?.state?.removeObserver(commentObserver)
    }

    /**
     * Pushes current values without waiting for observer delivery: a missing loadingVisible counts
     * as not selected, and missing highlight or sticker values are skipped.
     */
    fun applyInitialState(vm: CommentViewModel) {
        setCommentSelected(vm.loadingVisible.value ?: false)
        vm.toggleEvents.value?.let { setCommentHighlighted(it) }
        vm.stickerText.value?.let { setStickerImage(it) }
    }

    /**
     * Both colours are read from the theme on every access rather than cached.
     */
    private val regularItemColor: Int
        get() = getPostBackgroundColor(context)

    private val selectedItemColor: Int
        get() = getPostTintColor(context)

    private fun setCommentHighlighted(toggleEvent: SingleUseEvent<Boolean>) {
        // Animates only when consume returns a value. Each pass lasts 200 ms, and repeatCount 5
        // gives six passes that alternate direction, so the row flashes for 1200 ms and ends on
        // the regular colour.
        toggleEvent.consume()?.let {
            ValueAnimator.ofObject(ArgbEvaluator(), regularItemColor, selectedItemColor).apply {
                duration = 200L
                addUpdateListener { animator -> findViewById<RelativeLayout>(R.id.item_wall_comment).setBackgroundColor(animator.animatedValue as Int) }
                repeatCount = 5
                repeatMode = ValueAnimator.REVERSE
                start()
            }
        }
    }

    private fun setCommentSelected(isSelected: Boolean) {
        findViewById<RelativeLayout>(R.id.item_wall_comment).applyFilter(if (isSelected) selectedItemColor else regularItemColor)
    }

    /**
     * Visibility of the sticker view is set separately, by setComponentVisibility.
     */
    private fun setStickerImage(imageUrl: String) {
        Glide.with(context)
            .load(imageUrl)
            .into(stickerImageView)
    }

    /**
     * These getters call findViewById on every access instead of caching the view.
     */
    val stickerImageView: ImageView get() = findViewById<ImageView>(R.id.comment_sticker_image)

    val threeDotsMenu: DotMenuWidget get() = findViewById<DotMenuWidget>(R.id.comment_three_dots_menu)

    val imageContainer: ImageHorizontalListWidget get() = findViewById<ImageHorizontalListWidget>(R.id.comment_content_image_container)

    val postLink: CommentLinkWidget get() = findViewById<CommentLinkWidget>(R.id.comment_post_link)

    val statusParagraph: ParagraphWidget get() = findViewById<ParagraphWidget>(R.id.comment_statusitem_post)

    companion object {
        fun getPostBackgroundColor(context: Context) = ThemeColor.POST_BACKGROUND.colorInt(context)

        // The selected colour blends POST_TINT with POST_BACKGROUND using a 0.10f factor.
        fun getPostTintColor(context: Context) = blendColors(
            0.10f,
            ThemeColor.POST_TINT.colorInt(context),
            ThemeColor.POST_BACKGROUND.colorInt(context)
        )
    }
}
