/*
 * Shows a post's comment, share and like buttons from the state LiveData of a SocialActionVM.
 * Clicks, and a long press on like, are forwarded to whichever vm is bound at that moment, so they
 * do nothing after unbind. Each emitted state goes through setData, which updates the comment,
 * share and like sections in that order. Every update looks its views up again by id. bind calls
 * unbind first, so the previous vm's observer is removed before the new one is registered.
 */
package uk.co.valroro.widgets.social

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import app.platform.CountFormatter

import social.SocialActionVM
import social.SocialActionState

import theme.themeColors
import theme.withAlpha

import app.mvvm.Bindable

import app.ui.applyTextColor

import app.ui.setHidden
import app.ui.setVisible

import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.image.DImageView
import uk.co.valroro.theme.widget.text.DTextView

import app.paywall.ViewIds

/**
 * A drop in solution for showing social actions.
 */
class SocialActionWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Bindable<SocialActionVM> {
    override var vm: SocialActionVM? = null
    /**
     * Held in a field so the same observer instance can be removed in unbind.
     */
    private val dataObserver = Observer<SocialActionState> { setData(it) }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_social_actions, this, true)
        findViewById<LinearLayout>(ViewIds.commentButton).setOnClickListener { vm?.commentClick() }
        findViewById<LinearLayout>(ViewIds.shareButton).setOnClickListener { vm?.shareClick() }
        findViewById<LinearLayout>(ViewIds.likeButton).setOnClickListener { vm?.likeClick() }
        // Returning true consumes the long press, so the button does not also deliver a normal
        // click.
        findViewById<LinearLayout>(ViewIds.likeButton).setOnLongClickListener {
            vm?.likeLongClick()
            true
        }
    }

    /**
     * When the comment button is not visible it is hidden and the method returns early, so its
     * colour and count keep their previous values.
     */
    private fun setComment(data: SocialActionState) {
        // Comment button
        this.findViewById<LinearLayout>(ViewIds.commentButton).setHidden(!data.commentVisible)
        if (!data.commentVisible) return

        // Full opacity when comments are active and 0.3 alpha otherwise, shared by the icon and
        // the count text.
        val commentButtonColor = this.themeColors()
                .colorFor("post_detail").withAlpha(
                        if (data.commentActive) 1f else 0.3f
                )
        val commentButtonImageView = findViewById<DImageView>(ViewIds.commentIcon)
        // Vector drawables get the colour with SRC_IN. Other drawables use setColorFilter(int),
        // which applies SRC_ATOP.
        if (commentButtonImageView.getDrawable() is VectorDrawable) {
            commentButtonImageView.setColorFilter(commentButtonColor, PorterDuff.Mode.SRC_IN)
        } else {
            commentButtonImageView.setColorFilter(commentButtonColor)
        }

        this.findViewById<DTextView>(ViewIds.commentCount).setTextColor(commentButtonColor)
        this.findViewById<DTextView>(ViewIds.commentCount).text = CountFormatter.format(data.commentCount)
    }

    /**
     * A null state is ignored, leaving the views as they were.
     */
    private fun setData(data: SocialActionState?) {
        if (data != null) {
            setComment(data)

            // Share button
            setShare(data)

            // Like button
            setLike(data)
        }
    }

    /**
     * The visibility of the like button, its count and its icon follows likeEnabled, and the
     * icon's selected state follows liked.
     */
    private fun setLike(data: SocialActionState) {
        this.findViewById<DImageView>(ViewIds.likeIcon).setSelected(data.liked)
        this.findViewById<DImageView>(ViewIds.likeIcon).setEnabled(data.likeEnabled)
        this.findViewById<LinearLayout>(ViewIds.likeButton).setEnabled(data.likeEnabled)
        this.findViewById<LinearLayout>(ViewIds.likeButton).setVisible(data.likeEnabled)
        this.findViewById<DTextView>(ViewIds.likeCount).setVisible(data.likeEnabled)
        // The count uses post_tint when liked and post_detail otherwise, at 0.3 alpha when like is
        // disabled.
        this.findViewById<DTextView>(ViewIds.likeCount)?.let {
            it.applyTextColor(
                    it.themeColors()
                            .colorFor(if (data.liked) "post_tint" else "post_detail")
                            .withAlpha(if (data.likeEnabled) 1f else 0.3f)
            )
        }
        // Formatting is delegated to the bound vm, so the text becomes null if no vm is bound.
        this.findViewById<DTextView>(ViewIds.likeCount).text = vm?.formatLikeCount(data.likeCount)
        // While a like is loading, the progress indicator replaces the icon whatever likeEnabled
        // is. Once loading ends, the icon's visibility follows likeEnabled again.
        if (data.likeLoading) {
            this.findViewById<DImageView>(ViewIds.likeIcon).visibility = View.GONE
            this.findViewById<ProgressBar>(ViewIds.likeIndicator).setVisibility(View.VISIBLE)
        } else {
            this.findViewById<DImageView>(ViewIds.likeIcon).setVisible(data.likeEnabled)
            this.findViewById<ProgressBar>(ViewIds.likeIndicator).setVisibility(View.GONE)
        }
    }

    /**
     * The share button is shown only when shareVisible is set. Within it, shareLoading swaps the
     * icon for the progress indicator.
     */
    private fun setShare(data: SocialActionState) {
        if (data.shareVisible) {
            this.findViewById<LinearLayout>(ViewIds.shareButton).visibility = View.VISIBLE
            if (data.shareLoading) {
                this.findViewById<DImageView>(ViewIds.shareIcon).visibility = View.GONE
                this.findViewById<ProgressBar>(ViewIds.shareIndicator).setVisibility(View.VISIBLE)
            } else {
                this.findViewById<DImageView>(ViewIds.shareIcon).visibility = View.VISIBLE
                this.findViewById<ProgressBar>(ViewIds.shareIndicator).setVisibility(View.GONE)
            }
        } else {
            this.findViewById<LinearLayout>(ViewIds.shareButton).visibility = View.GONE
        }
    }

    override fun unbind() {
        vm?.state?.removeObserver(dataObserver)
        vm = null
    }

    /**
     * Observes with the given owner, so updates arrive only while that owner's lifecycle is
     * active.
     */
    override fun bind(owner: LifecycleOwner, vm: SocialActionVM) {
        unbind()
        this.vm = vm
        vm.state.observe(owner, dataObserver)
    }
}
