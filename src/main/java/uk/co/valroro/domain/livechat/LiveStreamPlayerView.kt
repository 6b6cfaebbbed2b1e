/*
 * Drives the player area of a live stream screen from a view model. Once registered as a lifecycle
 * observer, the ON_CREATE event binds the views and subscribes to two LiveData streams, and
 * ON_DESTROY asks the view model to detach the surface. The state stream picks one of three
 * layouts: the paywall overlay, a preparing message, or a ready player. The player-state stream
 * updates the status text, the spinner and the surface visibility. Both streams write the same
 * surface and status views, so whichever emits last decides what is shown. Paywall taps go out
 * through the constructor callback with the subscriptions required at that moment.
 */
package uk.co.valroro.domain.livechat

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.bambuser.broadcaster.SurfaceViewWithAutoAR
import graphics.ColorTint
import kotlin.math.roundToInt
import app.livestream.LiveStreamState
import app.livestream.LiveStreamViewModel
import app.platform.NavigationHandler
import paywall.bindLockIcon
import paywall.getPremiumLabel
import paywall.rotateOnLayout
import app.billing.domain.AccountSource
import app.ui.ThemeColor
import uk.co.valroro.lippert.R

class LiveStreamPlayerView(private val fragment: Fragment, private val liveStreamViewModel: LiveStreamViewModel, private val onPaywallClicked: (List<AccountSource>) -> Unit) : LifecycleEventObserver {
    private lateinit var navigationHandler: NavigationHandler

    /**
     * requireView throws while the fragment has no view, so the first access must come after the
     * view exists. The first access is in observeViewModel, on ON_CREATE.
     */
    private val view: View by lazy { fragment.requireView() }

    private lateinit var surface: SurfaceViewWithAutoAR
    private var playerContainer: View? = null
    private lateinit var streamInfo: TextView
    private lateinit var progressBar: View

    private var ribbonTop: View? = null
    private var ribbonText: TextView? = null
    private var ribbonImage: ImageView? = null

    private var premiumOverlay: Group? = null
    private var premiumContent: TextView? = null
    private var premiumContentCta: View? = null

    private fun observeViewModel(lifecycleOwner: LifecycleOwner) {
        navigationHandler = NavigationHandler.from(fragment.requireActivity())
        bindViews(view)
        // Both observers are tied to the given owner, so LiveData drops them when that owner is
        // destroyed and they are never removed by hand.
        liveStreamViewModel.playerState.observe(lifecycleOwner, Observer(::observeRibbon))
        liveStreamViewModel.state.observe(lifecycleOwner, Observer(::handleState))
    }

    private fun bindViews(inflatedView: View) {
        surface = inflatedView.findViewById(R.id.surface)
        playerContainer = inflatedView.findViewById(R.id.live_stream_player)
        streamInfo = inflatedView.findViewById(R.id.stream_info)
        progressBar = inflatedView.findViewById(R.id.progress_stream)

        // The ribbon, its text and image, and the premium views are optional in the layout, which
        // is why they are nullable and reached with safe calls.
        ribbonTop = inflatedView.findViewById<View>(R.id.ribbon_top)?.also { it.rotateOnLayout() }
        ribbonText = inflatedView.findViewById(R.id.ribbon_text)
        ribbonImage = inflatedView.findViewById(R.id.ribbon_image)

        // The overlay starts hidden, so nothing paywalled shows before the first state arrives.
        premiumOverlay = inflatedView.findViewById<Group>(R.id.premium_overlay_player)?.also { it.visibility = GONE }
        premiumContent = inflatedView.findViewById(R.id.premium_content)
        premiumContentCta = inflatedView.findViewById(R.id.premium_content_cta)
    }

    private fun handleState(state: LiveStreamViewModel.State?) {
        // Null and any other state leave every view as it was.
        when (state) {
            is LiveStreamViewModel.State.Available.BehindPaywall -> showContent(state.requiredSubscriptions)
            is LiveStreamViewModel.State.Available.PreparingStream -> {
                // Passing an empty list clears the paywall look, meaning the overlay is hidden,
                // the ribbon text is cleared and the surface is shown, before this state sets its
                // own visibilities.
                showContent(emptyList())
                setStreamInfo(state.message)
                setStreamInfoVisible(true)
                setProgressVisible(false)
            }
            is LiveStreamViewModel.State.Available.StreamReady -> {
                showContent(emptyList())
                setStreamInfoVisible(false)
                setProgressVisible(false)
                bindPlayer(state)
            }
            else -> Unit
        }
    }

    private fun bindPlayer(state: LiveStreamViewModel.State.Available.StreamReady) {
        // The player renders into the bound surface, and the ratio from the state keeps the
        // surface sized to the stream.
        state.player.setSurfaceView(surface)
        surface.updateLayoutParams<ConstraintLayout.LayoutParams> {
            dimensionRatio = state.dimensionRatio
        }
    }

    private fun observeRibbon(playerState: LiveStreamState?) {
        if (playerState != null) renderState(playerState)
    }

    private fun showContent(requiredSubscriptions: List<AccountSource>) {
        // For example, a list of two sources shows the overlay, labels the ribbon from the first
        // source, hides the surface and status text, and tints the background. An empty list
        // reverses all of this.
        val isBehindPaywall = requiredSubscriptions.isNotEmpty()
        val accountSource = requiredSubscriptions.firstOrNull()
        premiumOverlay?.visibility = if (isBehindPaywall) VISIBLE else GONE
        ribbonText?.text = accountSource?.getPremiumLabel(view.context)
        ribbonImage?.let { image -> accountSource?.bindLockIcon(image) }

        surface.visibility = if (isBehindPaywall) GONE else VISIBLE
        setStreamInfoVisible(!isBehindPaywall)
        // A paywalled stream gets the theme colour with BACKGROUND_ALPHA applied, and any other
        // state gets plain black.
        playerContainer?.background = ColorDrawable(if (isBehindPaywall) ColorTint.applyAlpha(ThemeColor.POST_DETAIL.colorInt(view.context), BACKGROUND_ALPHA) else Color.BLACK)
        bindClickListeners(requiredSubscriptions)
    }

    /**
     * Listeners are rebound on every state, so each tap reports the list from the latest state,
     * which may be empty.
     */
    private fun bindClickListeners(requiredSubscriptions: List<AccountSource>) {
        premiumContent?.setOnClickListener { onPremiumContentClick(requiredSubscriptions, it) }
        premiumContentCta?.setOnClickListener { onPremiumCtaClick(requiredSubscriptions, it) }
        ribbonTop?.setOnClickListener { onRibbonClick(requiredSubscriptions, it) }
    }

    private fun onRibbonClick(requiredSubscriptions: List<AccountSource>, @Suppress("UNUSED_PARAMETER") v: View) = onPaywallClicked(requiredSubscriptions)

    private fun onPremiumCtaClick(requiredSubscriptions: List<AccountSource>, @Suppress("UNUSED_PARAMETER") v: View) = onPaywallClicked(requiredSubscriptions)

    private fun onPremiumContentClick(requiredSubscriptions: List<AccountSource>, @Suppress("UNUSED_PARAMETER") v: View) = onPaywallClicked(requiredSubscriptions)

    private fun setStreamInfoVisible(visible: Boolean) {
        streamInfo.visibility = if (visible) VISIBLE else GONE
    }

    private fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) VISIBLE else GONE
    }

    private fun renderState(roomState: LiveStreamState) {
        // A null or blank status hides the text and a non-blank one shows it. Independently, a
        // recoverable state shows the spinner.
        val statusText = roomState.getStatusText(view.context)

        if (statusText.isNullOrBlank()) {
            setStreamInfoVisible(false)
        } else {
            setStreamInfo(statusText)
            setStreamInfoVisible(true)
        }

        setProgressVisible(roomState.isRecoverable())

        val isStreamCanBeViewed = roomState == LiveStreamState.Finished
        // A finished stream makes the surface INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        surface.visibility = if (isStreamCanBeViewed) INVISIBLE else VISIBLE
    }

    private fun setStreamInfo(text: CharSequence) {
        streamInfo.text = text
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // The source passed here becomes the owner for both LiveData observers.
            Lifecycle.Event.ON_CREATE -> observeViewModel(source)
            Lifecycle.Event.ON_DESTROY -> liveStreamViewModel.detachSurface()
            else -> Unit
        }
    }

    companion object {
        // Alpha applied to the theme colour behind the paywalled player
        private val BACKGROUND_ALPHA = 51.0.roundToInt()
    }
}
