/*
 * A FrameLayout card for the wall email digest that inflates its layout, wires its buttons to a
 * bound WallDigestViewModel and can switch to an enabled-state look. bind and unbind manage a
 * single observer on the view model's enabledLiveData, and every value it emits redraws the
 * enabled state. The three-dots icon opens a popup whose one visible entry forwards ignore to the
 * view model.
 */
package wall.digest

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import mentions.DensityUtils
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.image.DImageView
import uk.co.valroro.theme.widget.text.DTextView
import app.paywall.ViewIds

class WallDigestWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), Bindable<WallDigestViewModel> {

    /**
     * A single instance is kept so that unbind removes exactly the observer that bind added.
     */
    private val observer = Observer<Boolean> { onEnabledChanged(it) }

    override var vm : WallDigestViewModel? = null

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.wall_widget_digest_email, this, true)

        findViewById<RelativeLayout>(ViewIds.title_layout)
                .also { digestView ->
                    digestView.context.also { context ->
                        val imageOffSizeDp = 48
                        // Passes the title layout, the icon and 48dp converted to pixels, so the
                        // touch target can be widened beyond the icon's drawn size.
                        DensityUtils.extendTouchArea(digestView, findViewById(ViewIds.email_three_dots), DensityUtils.dpToPx(context, imageOffSizeDp).toInt())
                    }
                }

        findViewById<DImageView>(ViewIds.email_three_dots)
                .setOnClickListener { onMenuClicked(it) }

        findViewById<DTextView>(ViewIds.btn_opt_out)
                .setOnClickListener { onOptOutClicked(it) }

        findViewById<DTextView>(ViewIds.btn_dismiss)
                .setOnClickListener { onDismissClicked(it) }
    }

    override fun unbind() {
        vm?.enabledLiveData?.removeObserver(observer)
        vm = null
    }

    override fun bind(owner: LifecycleOwner, vm: WallDigestViewModel) {
        // Drops any earlier view model's observer first, so a rebound widget is not still updated
        // by the old LiveData.
        unbind()

        this.vm = vm
        // Tied to owner's lifecycle, so the observer is detached when owner is destroyed; an
        // already-set value is delivered once owner is active.
        this.vm?.enabledLiveData?.observe(owner, observer)
    }

    fun onEnabledChanged(isEnabled: Boolean) {
        showEnabledState()
    }

    fun onMenuClicked(view: View) {
        showPopupMenu(findViewById(ViewIds.email_three_dots))
    }

    fun onOptOutClicked(view: View) {
        vm?.optOut()
    }

    fun onDismissClicked(view: View) {
        // Updates the card before notifying the view model, so the change shows even when no vm is
        // bound.
        showEnabledState()
        vm?.disable()
    }

    fun onIgnoreClicked(windowPopup: PopupWindow, view: View) {
        vm?.ignore()
        // Dismissed after forwarding, so the popup closes once the choice is made.
        windowPopup.dismiss()
    }

    @SuppressLint("InflateParams")
    fun showPopupMenu(view: View) {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with a null parent because a PopupWindow supplies none; the annotation silences
        // the lint warning about this.
        val customView = layoutInflater.inflate(R.layout.popup_menu_friend, null)

        val btnBlock = customView.findViewById<TextView>(R.id.btn_block)
        val btnIgnore = customView.findViewById<TextView>(R.id.btn_ignore)
        val btnReport = customView.findViewById<TextView>(R.id.btn_report)

        // Reuses the friend popup layout, hiding block and report so only the relabelled ignore
        // entry remains.
        btnBlock.visibility = View.GONE
        btnReport.visibility = View.GONE

        btnIgnore.text = context.getString(R.string.dont_remind_again)

        // Measured with no bounds so that measuredWidth is known before showing; it sets both the
        // popup width and the x offset below.
        customView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // Created focusable, so the popup takes focus and key events such as back while it is
        // shown.
        val popupWindow = PopupWindow(customView, customView.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // A colour value of 0 is fully transparent, so only the inflated layout is visible.
        popupWindow.setBackgroundDrawable(ColorDrawable(0))
        popupWindow.elevation = 20f

        // Ignore Button Click
        btnIgnore.setOnClickListener { onIgnoreClicked(popupWindow, it) }

        // Shifts the popup left by its own width; for example, a 200px popup starts 200px left of
        // the icon's left edge, below the icon.
        popupWindow.showAsDropDown(view, -customView.measuredWidth, 0)
    }

    fun showEnabledState() {
        findViewById<DTextView>(ViewIds.email_title)
                .text = context.getString(R.string.email_updates_enabled)

        findViewById<DTextView>(ViewIds.email_description)
                .text = context.getString(R.string.email_enabled_description)

        // Hides the action buttons and the menu icon, so the card offers no further actions
        // afterwards.
        findViewById<LinearLayout>(ViewIds.buttons_layout).visibility = View.GONE
        findViewById<DImageView>(ViewIds.email_three_dots).visibility = View.GONE
    }
}
