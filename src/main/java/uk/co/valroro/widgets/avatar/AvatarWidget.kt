/*
 * Displays an avatar image with an optional text badge, badge image and verified mark, fed by an
 * AvatarViewModel's LiveData. bind first unbinds, then observes the view model's avatar data. Each
 * emission goes through setAvatar, which loads the image, rebinds the avatar click, and sizes and
 * shows or hides the badge views. The image version is picked from the image view's measured size,
 * so loading is put off until a layout pass when no size is known yet. The public size fields are
 * only read during setAvatar, so changing them takes effect at the next emission.
 */
package uk.co.valroro.widgets.avatar

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import avatars.AvatarData
import avatars.AvatarViewModel
import app.widget.ViewClickBinder
import com.bumptech.glide.request.target.ViewTarget
import images.ImageLoader
import images.loadIcon
import kotlinx.android.synthetic.main.widget_avatar.*
import app.mvvm.Bindable
import theme.ThemeColors
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.lippert.R
import mentions.DensityUtils
import app.util.ViewUtils

class AvatarWidget @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), Bindable<AvatarViewModel> {

    private val avatarObserver = Observer<AvatarData> {
        setAvatar(it)
    }
    override var vm: AvatarViewModel? =  null
    private val placeholder = ThemeColors.from(context).drawable(ImageLoader.ContentKind.POST.shape)
    /**
     * Keeps the Glide target of the last load so its request can be cleared before a new one is
     * started into the same view.
     */
    private var imageTarget:  ViewTarget<ImageView, Drawable>? = null
    /**
     * badgeTextSize goes to the single-argument setTextSize, which uses sp; the other three sizes
     * are dp converted to pixels through DensityUtils.dpToPx.
     */
    var badgeTextSize = 12
    var badgeImageSize = 12
    var badgePadding = 1
    var verifiedMarkSize = 20

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_avatar, this, true)
    }

    override fun bind(owner: LifecycleOwner, vm: AvatarViewModel) {
        unbind()
        vm.avatarData().observe(owner, avatarObserver)
        this.vm = vm
    }

    override fun unbind() {
        vm?.avatarData()?.removeObserver(avatarObserver)
        vm = null
    }

    private fun setAvatar(data: AvatarData) {
        bindAvatar(data)
        // The click handler is rebound on every emission and reads vm only when clicked.
        ViewClickBinder.bind(verified_content_image) {
            vm?.onAvatarClicked()
        }
        val badgeText = data.badgeText()
        ViewUtils.setHidden(badge_container, badgeText == null)
        ViewUtils.setHidden(badgeImage, data.badgeImageUrl() == null)
        profile_badge_text.setTextSize(badgeTextSize.toFloat())
        badgeImage.layoutParams.width = DensityUtils.dpToPx(this, badgeImageSize).toInt()
        badgeImage.layoutParams.height = DensityUtils.dpToPx(this, badgeImageSize).toInt()
        val padding = DensityUtils.dpToPx(this, badgePadding).toInt()
        badge_container.setPadding(padding, padding, padding, padding)
        verified_mark.layoutParams.width = DensityUtils.dpToPx(this, verifiedMarkSize).toInt()
        verified_mark.layoutParams.height = DensityUtils.dpToPx(this, verifiedMarkSize).toInt()
        // The mark shows only for a verified avatar without badge text: a verified avatar with
        // badge text "3" shows the badge and hides the mark.
        ViewUtils.setHidden(verified_mark, !data.isVerified() || badgeText != null)
        badgeText?.let {
            profile_badge_text.text = it
        }
        data.badgeImageUrl()?.let {
            val fontColor = ThemeColors.from(context).colorId("post_background")
            it.loadIcon(context, fontColor, badgeImage)
        }
    }

    private fun loadAvatarImage(view: ImageView, data: AvatarData) {
        // bindAvatar calls this only when the view has a measured size or has finished a layout,
        // so these describe the current layout.
        val imageWidth = view.measuredWidth
        val imageHeight = view.measuredHeight
        val image: ImageVersion2? = data.image()?.bestByRatioAndSpec(imageWidth, imageHeight)
        val imgUrl = image?.baseUrl
        // Cancels the earlier request for this view before starting the new one, so an older load
        // does not land over the newer image.
        imageTarget?.request?.clear()
        imageTarget = ImageLoader.load(imgUrl, view, data.imageId().toLong(), data.imageType())
    }

    private fun bindAvatar(data: AvatarData) {
        val imageView = verified_content_image
        // Loads now if the view already has a size, or if it is laid out with no layout pending;
        // otherwise it waits for the next layout change.
        if (imageView.measuredWidth != 0 && imageView.measuredHeight != 0) {
            loadAvatarImage(imageView, data)
        } else if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            loadAvatarImage(imageView, data)
        } else {
            // The image version depends on the view size, so wait for the next layout pass
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Removed before loading so this listener loads the image once, on the first
                    // layout change after the emission.
                    v.removeOnLayoutChangeListener(this)
                    loadAvatarImage(imageView, data)
                }
            })
        }
    }
}
