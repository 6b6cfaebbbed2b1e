/*
 * Hosts a live stream screen. onCreate selects the stream named by the "ARG_ID" argument. Once the
 * view exists, a player observer is always attached and a chat observer only in portrait, both
 * sharing this fragment's LiveStreamViewModel. The screen is locked to portrait on view creation
 * and on every resume. It is unlocked to the sensor only when the state is Available and not
 * behind a paywall. Paywall taps from either child open the subscription navigator, and a
 * successful purchase makes the view model observe states again.
 */
package uk.co.valroro.domain.livechat

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.fragment.floatingButton
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint
import app.ext.ViewModelFactory
import app.ext.setLightSystemBars
import actionbar.ActionBarBinder
import actionbar.ActionBarConfig
import actionbar.ImageMode
import errors.CommentErrorView
import javax.inject.Provider
import app.livestream.ChatViewModel
import app.livestream.LiveStreamViewModel
import app.billing.domain.AccountSource
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.lib.dialog.ThemedDialog
import uk.co.valroro.lippert.R
import paywall.PaywallNavigator
import paywall.fragmentNavigator
import common.resources.showDialogFragment

/**
 * Abstract; the nested EntryPoint subclass is the one annotated for Hilt injection.
 */
abstract class LiveStreamFragment : Fragment(R.layout.fragment_livestream) {

  @Inject lateinit var chatViewModelProvider: Provider<ChatViewModel>
  @Inject lateinit var liveStreamViewModelProvider: Provider<LiveStreamViewModel>
  /**
   * Lazy and scoped to this fragment, so the fragment, chat view and player view all share one
   * instance. Its first access is in onCreate, so the injected provider must be set by then.
   */
  private val liveStreamViewModel: LiveStreamViewModel by lazy {
    ViewModelProvider(
      this,
      ViewModelFactory(liveStreamViewModelProvider::get)
    )[LiveStreamViewModel::class.java]
  }

  private val subscriptionDelegate = fragmentNavigator()

  /**
   * Null when arguments or the key are missing; selectStream receives that null as is.
   */
  private val streamId: String? get() = arguments?.getString("ARG_ID")
  private val isPortrait: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

  private var playerView: View? = null
  private var chatViewContainer: View? = null
  private var progressBar: View? = null

  override fun onStart() {
    super.onStart()
    (activity as? HomeActivity)?.apply {
      pausePlayback()
      hideLiveStreamBanner()
      hideNotificationBanner()
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    playerView = view.findViewById(R.id.live_stream_player)
    chatViewContainer = view.findViewById(R.id.chat_view)
    progressBar = view.findViewById(R.id.progress_bar)

    // In landscape no chat observer is attached, so none of the chat views are wired.
    if (isPortrait) {
      setupChatView()
    }

    setupPlayerView()
    // Locks before state is observed; a later Available state that is not behind a paywall unlocks
    // it.
    lockPortrait()
    setupToolbar()
    floatingButton?.visibility = View.GONE
    // Light system bars are requested only in landscape.
    setLightSystemBars(!isPortrait)
    observeLiveStreamState()
  }

  private fun observeLiveStreamState() {
    val snackbars = CommentErrorView(requireContext())
    liveStreamViewModel.state.observe(viewLifecycleOwner) { state ->
      when (state) {
        is LiveStreamViewModel.State.Available -> {
          // A paywalled stream stays locked to portrait; otherwise the device sensor decides
          // orientation.
          if (state.isBehindPaywall().not()) {
            unlockOrientation()
          }
          setContentVisibility(true)
          progressBar?.visibility = View.GONE
        }
        is LiveStreamViewModel.State.Error -> {
          progressBar?.visibility = View.VISIBLE
          setContentVisibility(false)
          snackbars.show(state.throwable)
          // Only errors that carry an action get the retry dialog, whose positive button runs that
          // action.
          state.action?.let {
            showPaywallDialog(it)?.show()
          }
        }
        LiveStreamViewModel.State.Loading -> {
          progressBar?.visibility = View.VISIBLE
          setContentVisibility(false)
        }
      }
    }
  }

  /**
   * Sources are sorted with AccountSource.Order and mapped to ids. toSet keeps the first
   * occurrence of each id, so two sources sharing an id give one tag. Only PurchaseSuccess
   * restarts state observation; other results are ignored.
   */
  private fun onPaywallClicked(accountSources: List<AccountSource>) {
    subscriptionDelegate.launch(
      withTags = accountSources
        .sortedWith(AccountSource.Order.comparator())
        .map { it.id }
        .toSet(),
    ) { result ->
      if (result is PaywallNavigator.PurchaseResult.PurchaseSuccess) {
        liveStreamViewModel.observeStates()
      }
    }
  }

  private fun setupToolbar() {
    val centerTitleLayout = false
    val actionBarConfig = ActionBarConfig.create(centerTitleLayout)
    actionBarConfig.setImageMode(ImageMode.TRY_IMAGE_FIRST)
    actionBarConfig.setLeftIconMode(LeftIconMode.BACK)

    val centralRedToolbar = false
    ActionBarBinder.bind(this, actionBarConfig, centralRedToolbar, false)

    // The toolbar is hidden in landscape so the player can fill the screen.
    activity?.findViewById<Toolbar?>(R.id.tb)?.let { toolbar ->
      toolbar.visibility = if (isPortrait) View.VISIBLE else View.GONE
    }
  }

  private fun setupChatView() {
    // Using this fragment as the ViewModelProvider owner returns the same ChatViewModel for as
    // long as the fragment lives.
    val chatViewModel = ViewModelFactory(chatViewModelProvider::get).let {
      ViewModelProvider(this, it)
    }[ChatViewModel::class.java]

    // Attached to the view lifecycle, so the chat's ON_CREATE/ON_DESTROY follow the view, not the
    // fragment.
    viewLifecycleOwner.lifecycle.addObserver(
      LiveStreamChatView(
        fragment = this,
        viewModel = chatViewModel,
        liveStreamViewModel = liveStreamViewModel,
        onPaywallClicked = { accountSources -> onPaywallClicked(accountSources) }
      )
    )
  }

  private fun setupPlayerView() {
    viewLifecycleOwner.lifecycle.addObserver(
      LiveStreamPlayerView(
        fragment = this,
        liveStreamViewModel = liveStreamViewModel,
        onPaywallClicked = { accountSources -> onPaywallClicked(accountSources) },
      )
    )
  }

  /**
   * INVISIBLE rather than GONE keeps the player and chat taking up their layout space while
   * hidden.
   */
  private fun setContentVisibility(visible: Boolean) {
    if (visible) {
      playerView?.visibility = View.VISIBLE
      chatViewContainer?.visibility = View.VISIBLE
    } else {
      playerView?.visibility = View.INVISIBLE
      chatViewContainer?.visibility = View.INVISIBLE
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs once per fragment instance, before any view exists, so the state observed later is
    // already for this stream.
    liveStreamViewModel.selectStream(streamId)
  }

  override fun onResume() {
    super.onResume()
    // Re-locks on each resume; only a later Available emission unlocks again.
    lockPortrait()
  }

  @SuppressLint("SourceLockedOrientationActivity")
  private fun lockPortrait() {
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  }

  /**
   * May return null, which is why the caller uses ?.show().
   */
  private fun showPaywallDialog(retryAction: () -> Unit): ThemedDialog? {
    return showDialogFragment {
      it.setMessage(getString(R.string.something_wrong))
      it.setPositiveText(getString(R.string.retry))
      it.setPositiveClickListener {
        retryAction()
      }
    }
  }

  private fun unlockOrientation() {
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
  }

  companion object {
  }

  @AndroidEntryPoint(LiveStreamFragment::class)
  class EntryPoint : Hilt_LiveStreamFragment_EntryPoint()
}
