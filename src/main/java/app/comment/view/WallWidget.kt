/*
 * Shows one wall post as a stack of child widgets inflated from one layout, each bound to a
 * matching view model held by a WallWidgetVM. bind stores the owner and view model, binds every
 * child, then observes two LiveData streams. The component list switches child visibility, and the
 * post stream shows or hides a rotated plan ribbon that takes the place of the dot menu. unbind
 * removes both observers, unbinds the children and drops the references, so later clicks reach no
 * view model. The two ribbon views are rotated once, on their first layout, because their offsets
 * depend on the measured width.
 */
package app.comment.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import app.posts.WallPost
import paywall.bindLockIcon
import paywall.getPremiumLabel
import app.billing.domain.AccountSource
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.author.AuthorWidget
import uk.co.valroro.widgets.button.ButtonWidget
import uk.co.valroro.widgets.dotmenu.DotMenuWidget
import uk.co.valroro.widgets.image.ImageHorizontalListWidget
import uk.co.valroro.widgets.link.LinkWidget
import uk.co.valroro.widgets.paragraph.ParagraphWidget
import uk.co.valroro.widgets.poll.PollWidget
import uk.co.valroro.widgets.processing.ProcessingImageWidget
import uk.co.valroro.widgets.social.SocialActionWidget

class WallWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle),
    Bindable<WallWidgetVM> {
    /**
     * Set by bind and cleared by unbind; the click handlers read it and do nothing while it is
     * null.
     */
    override var vm: WallWidgetVM? = null
    /**
     * Kept so bindWidgets can bind the children to the same lifecycle as the two observers.
     */
    private var owner: LifecycleOwner? = null
    private val authorWidget: AuthorWidget
    private val paragraphWidget: ParagraphWidget
    private val processingWidget: ProcessingImageWidget
    private val linkWidget: LinkWidget
    private val pollWidget: PollWidget
    private val buttonWidget: ButtonWidget
    private val imageListWidget: ImageHorizontalListWidget
    private val socialWidget: SocialActionWidget
    private val dotMenuWidget: DotMenuWidget
    private val ribbonTop: View
    private val ribbonImage: ImageView
    private val ribbonText: TextView
    private val ribbonBottom: View
    private val noCommentsView: View
    private val bottomDivider: View

    /**
     * Held in fields so unbind can pass the same instances to removeObserver; a new lambda would
     * not match, and the old view model would keep driving this view.
     */
    private val componentsObserver = Observer<List<WallComponent>> { components ->
        onComponentsChanged(components)
    }

    private val ribbonPlanObserver = Observer<WallPost?> { post ->
        onPlanChanged(post)
    }

    init {
        // Attaching the inflated children to this view is what lets the findViewById calls below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.widget_wall, this, true)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        authorWidget = findViewById(R.id.wall_author_widget)
        paragraphWidget = findViewById(R.id.wall_paragraph_widget)
        processingWidget = findViewById(R.id.wall_processing_widget)
        linkWidget = findViewById(R.id.wall_link_widget)
        pollWidget = findViewById(R.id.wall_poll_widget)
        buttonWidget = findViewById(R.id.wall_button_widget)
        imageListWidget = findViewById(R.id.wall_image_list_widget)
        socialWidget = findViewById(R.id.wall_social_widget)
        dotMenuWidget = findViewById(R.id.wall_three_dots_menu)
        ribbonTop = findViewById(R.id.ribbon_top)
        ribbonImage = findViewById(R.id.ribbon_image)
        ribbonText = findViewById(R.id.ribbon_text)
        ribbonBottom = findViewById(R.id.ribbon_bottom)
        noCommentsView = findViewById(R.id.no_comments_allowed)
        bottomDivider = findViewById(R.id.bottom_divider)

        // A tap on the post body goes to onWidgetClicked, and a tap on either ribbon half goes to
        // onPostDetailsClicked.
        setOnClickListener(::onWidgetClick)
        animateRibbonTop(ribbonTop)
        animateRibbonBottom(ribbonBottom)
        ribbonTop.setOnClickListener(::onRibbonTopClick)
        ribbonBottom.setOnClickListener(::onRibbonBottomClick)
    }

    /**
     * Each of these nine children is visible only when its component is in the list, so an empty
     * list hides all of them; the dot menu and the ribbon are left to setHasPlanRibbon.
     */
    private fun setComponentVisibility(components: List<WallComponent>) {
        authorWidget.visibility = if (components.contains(WallComponent.AUTHOR)) View.VISIBLE else View.GONE
        paragraphWidget.visibility = if (components.contains(WallComponent.PARAGRAPH)) View.VISIBLE else View.GONE
        processingWidget.visibility = if (components.contains(WallComponent.PROCESSING)) View.VISIBLE else View.GONE
        linkWidget.visibility = if (components.contains(WallComponent.LINKS)) View.VISIBLE else View.GONE
        pollWidget.visibility = if (components.contains(WallComponent.POLL)) View.VISIBLE else View.GONE
        buttonWidget.visibility = if (components.contains(WallComponent.BUTTON)) View.VISIBLE else View.GONE
        imageListWidget.visibility = if (components.contains(WallComponent.IMAGE_LIST)) View.VISIBLE else View.GONE
        socialWidget.visibility = if (components.contains(WallComponent.SOCIAL_ACTIONS)) View.VISIBLE else View.GONE
        noCommentsView.visibility = if (components.contains(WallComponent.NO_COMMENT_ALLOWED)) View.VISIBLE else View.GONE
    }

    /**
     * A null plan hides the ribbon and shows the dot menu; otherwise the ribbon is shown with the
     * plan's lock icon and premium label.
     */
    private fun setPlanRibbonPlanRestriction(plan: AccountSource?) {
        setHasPlanRibbon(plan != null)
        plan?.run {
            plan.bindLockIcon(ribbonImage)
            ribbonText.text = plan.getPremiumLabel(context)
        }
    }

    /**
     * With no view model bound, the null-safe calls skip observer removal and only the child
     * unbinds run.
     */
    override fun unbind() {
        vm?.componentsLiveData?.removeObserver(componentsObserver)
        vm?.postObservable?.removeObserver(ribbonPlanObserver)
        clearWidgets()
        vm = null
        owner = null
    }

    /**
     * unbind runs first so a recycled view stops hearing its previous view model. owner and vm
     * must be set before bindWidgets, which binds nothing while either is null. The observers are
     * added after the children are bound, so the first LiveData delivery finds them ready.
     */
    override fun bind(owner: LifecycleOwner, vm: WallWidgetVM) {
        unbind()
        this.vm = vm
        this.owner = owner
        clearWidgets()
        bindWidgets()
        vm.componentsLiveData.observe(owner, componentsObserver)
        vm.postObservable.observe(owner, ribbonPlanObserver)
    }

    /**
     * The local copies let the null check smart-cast the mutable fields; nothing is bound unless
     * both are set.
     */
    fun bindWidgets(){
        val owner = owner
        val vm = vm
        if(owner != null && vm != null) {
            authorWidget.bind(owner, vm.authorWidgetVM)
            paragraphWidget.bind(owner, vm.paragraphWidgetVM)
            processingWidget.bind(owner, vm.processingState)
            linkWidget.bind(owner, vm.linkWidgetVM)
            pollWidget.bind(owner, vm.pollWidgetVM)
            buttonWidget.bind(owner, vm.buttonWidgetVM)
            imageListWidget.bind(owner, vm.imageListVM)
            socialWidget.bind(owner, vm.socialActionVM)
            dotMenuWidget.bind(owner, vm.dotMenuVM)
        }
    }

    /**
     * The dot menu and the two ribbon halves are mutually exclusive: true shows the ribbon and
     * hides the menu.
     */
    fun setHasPlanRibbon(hasPlan: Boolean) {
        dotMenuWidget.isVisible = !hasPlan
        ribbonTop.isVisible = hasPlan
        ribbonBottom.isVisible = hasPlan
    }

    /**
     * Unbinds every child but leaves this view's own observers and vm in place; unbind clears
     * those.
     */
    fun clearWidgets() {
        authorWidget.unbind()
        paragraphWidget.unbind()
        processingWidget.unbind()
        linkWidget.unbind()
        pollWidget.unbind()
        buttonWidget.unbind()
        imageListWidget.unbind()
        socialWidget.unbind()
        dotMenuWidget.unbind()
    }

    /**
     * Only the image list's arrow visibility is recomputed; no other child changes.
     */
    fun refreshImageList() {
        imageListWidget.updateArrowVisibility()
    }

    fun resetParagraphType() {
        paragraphWidget.setParagraphType(2)
    }

    // Turns the ribbon into a diagonal corner band once its size is known
    fun animateRibbonBottom(view: View) {
        // The listener removes itself on its first call, so the offset and rotation are applied
        // once; a later layout would otherwise shift the view again. Pivot values are in pixels.
        // With a measured width of 320, the view moves up by 320/4 - 320/32 = 80 - 10 = 70 pixels
        // before turning 45 degrees.
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                view.pivotX = 1f
                view.pivotY = 0.5f
                view.y = view.y - (view.measuredWidth / 4 - view.measuredWidth / 32)
                view.rotation = 45F
            }
        })
    }

    // Turns the ribbon into a diagonal corner band once its size is known
    fun animateRibbonTop(view: View) {
        // Also runs only once. For a measured width of 320, the view moves right by 160 - 10 = 150
        // and up by 40 + 10 = 50 pixels, then turns 45 degrees. Integer division drops remainders,
        // so a width of 100 gives 50 - 3 = 47 right and 12 + 3 = 15 up.
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                view.pivotX = 1f
                view.pivotY = 0.5f
                view.x = view.x + (view.measuredWidth / 2 - view.measuredWidth / 32)
                view.y = view.y - (view.measuredWidth / 8 + view.measuredWidth / 32)
                view.rotation = 45F
            }
        })
    }

    /**
     * Ignored when no view model is bound, as are both ribbon clicks below.
     */
    private fun onWidgetClick(view: View) {
        vm?.onWidgetClicked()
    }

    private fun onRibbonTopClick(view: View) {
        vm?.onPostDetailsClicked()
    }

    private fun onRibbonBottomClick(view: View) {
        vm?.onPostDetailsClicked()
    }

    /**
     * Only the first required plan drives the ribbon; a null post or an empty plan list hides it.
     */
    private fun onPlanChanged(post: WallPost?) {
        val plan = post?.requiredPlans?.firstOrNull()
        setPlanRibbonPlanRestriction(plan)
    }

    /**
     * Only visibility changes here; the children stay bound whether shown or hidden.
     */
    private fun onComponentsChanged(components: List<WallComponent>) {
        setComponentVisibility(components)
    }

}
