/*
 * Runs the live chat part of a stream screen as a lifecycle observer. On ON_CREATE it finds the
 * chat list, input widget and paywall views in the fragment's view and binds the input widget to a
 * MessageInputViewModel that forwards to sendMessage. It then observes chat messages, chat status,
 * send failures and stream state. Stream state decides whether the comment bar or the premium
 * overlay shows. The lateinit views are only assigned in setupViews, so ON_DESTROY assumes
 * ON_CREATE was delivered first.
 */
package uk.co.valroro.domain.livechat

import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.confirmemail.FragmentUtils
import messaging.MessageInputViewModel
import app.livestream.ChatViewModel
import app.livestream.LiveChatAdapter
import app.livestream.LiveStreamViewModel
import events.observeEvent
import app.livechat.ChatStatus
import app.billing.domain.AccountSource
import uk.co.valroro.domain.input.MessageInputWidget
import uk.co.valroro.lippert.R
import common.resources.showDialogFragment

internal class LiveStreamChatView(
  private val fragment: Fragment,
  private val viewModel: ChatViewModel,
  private val liveStreamViewModel: LiveStreamViewModel,
  private val onPaywallClicked: (List<AccountSource>) -> Unit,
) : LifecycleEventObserver {
  /**
   * Lazy, so requireView runs only on first use inside setupViews, when the fragment's view must
   * already exist; requireView throws otherwise.
   */
  private val fragmentView by lazy { fragment.requireView() }

  private lateinit var chatView: RecyclerView
  private lateinit var chatAdapter: LiveChatAdapter
  private lateinit var writeComment: MessageInputWidget
  private lateinit var messageInputWidgetVM: MessageInputViewModel
  private lateinit var commentLayout: View
  private lateinit var premiumContentCta: View
  private lateinit var premiumOverlay: View

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    if (event == Lifecycle.Event.ON_CREATE) {
      setupViews(source)
    }
    // Undoes the bind made in setupViews; writeComment is lateinit, so this throws if ON_CREATE
    // never reached this observer.
    if (event == Lifecycle.Event.ON_DESTROY) {
      writeComment.unbind()
    }
  }

  private fun setupViews(owner: LifecycleOwner) {
    val context = fragmentView.context

    chatView = fragmentView.findViewById(R.id.live_chat_view)
    writeComment = fragmentView.findViewById(R.id.write_comment)
    commentLayout = fragmentView.findViewById(R.id.bottom_bar)
    premiumContentCta = fragmentView.findViewById(R.id.premium_content_cta_chat)
    premiumOverlay = fragmentView.findViewById(R.id.premium_overlay_chat)

    chatView.layoutManager = LinearLayoutManager(context)
    chatAdapter = LiveChatAdapter(false)
    chatView.adapter = chatAdapter

    // The function reference sends the text entered in the widget straight to the chat view model.
    messageInputWidgetVM = MessageInputViewModel(
      viewModel::sendMessage
    )

    writeComment.forceSingleLine()
    writeComment.bind(owner, messageInputWidgetVM)

    // Null emissions are skipped, so the adapter keeps its last list.
    viewModel.messages.observe(owner) { message ->
      message?.let { chatAdapter.submitResource(it) }
    }
    viewModel.chatStatus.observe(owner) { status ->
      status?.let { showChatStatus(it) }
    }
    viewModel.sendFailed.observeEvent(owner) {
      fragment.showDialogFragment { builder ->
        builder.setMessage(context.getString(R.string.live_stream_comment_fail))
        builder.setTitle(context.getString(R.string.live_stream_comment_fail_desc))
        builder.setPositiveText(context.getString(R.string.ok_button))
      }.show()
    }

    FragmentUtils.register(fragment)
    observeState(owner)
  }

  /**
   * Turns a status into the hint text on the input view model. For example, CONNECTING shows
   * live_chat_connecting, and NOT_ALLOWED_PRIVATE_GROUP and STREAM_FINISHED both show new_comment.
   * Statuses not listed pass null.
   */
  private fun showChatStatus(status: ChatStatus) {
    messageInputWidgetVM.setMessage(
      when (status) {
        ChatStatus.NOT_ALLOWED_FREE_USER -> R.string.requires_premium_user
        ChatStatus.FULL -> R.string.live_chat_too_full
        ChatStatus.CONNECTING -> R.string.live_chat_connecting
        ChatStatus.CONNECTION_ERROR -> R.string.live_chat_unable_to_connect
        ChatStatus.NOT_ALLOWED_PRIVATE_GROUP, ChatStatus.STREAM_FINISHED -> R.string.new_comment
        else -> null
      }?.let { fragmentView.context.getString(it) }
    )
  }

  private fun observeState(owner: LifecycleOwner) {
    // Loading and Error leave the chat views as they are.
    liveStreamViewModel.state.observe(owner) { state ->
      when (state) {
        is LiveStreamViewModel.State.Available.BehindPaywall -> {
          updateCommentVisibility(state.requiredSubscriptions)
        }
        is LiveStreamViewModel.State.Available.StreamReady,
        is LiveStreamViewModel.State.Available.PreparingStream -> {
          updateCommentVisibility(emptyList())
          // Runs on every StreamReady or PreparingStream emission, so it can run more than once as
          // the state moves between them.
          viewModel.restartChat()
        }
        LiveStreamViewModel.State.Loading -> Unit
        is LiveStreamViewModel.State.Error -> Unit
      }
    }
  }

  /**
   * An empty list means no subscription is needed: the comment bar shows, the overlay hides and
   * the adapter is told false. A non-empty list does the reverse. The listener is replaced on each
   * call, so a tap passes the most recent list.
   */
  private fun updateCommentVisibility(
    accountSources: List<AccountSource>,
  ) {
    commentLayout.isVisible = accountSources.isEmpty()
    premiumOverlay.isVisible = accountSources.isNotEmpty()
    chatAdapter.setShowAvailableSoon(accountSources.isNotEmpty())
    premiumContentCta.setOnClickListener {
      onPaywallClicked(accountSources)
    }
  }
}
