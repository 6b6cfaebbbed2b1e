/*
 * Shows livestream chat messages as a vertical list of bubble-style rows. The view model comes
 * from an injected provider through a fragment-scoped ViewModelProvider, and its messages LiveData
 * feeds the adapter while the view exists. onStart restarts the chat every time the fragment
 * becomes visible, including after returning from the background.
 */
package uk.co.valroro.domain.livechat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Provider
import app.ext.ViewModelFactory
import app.livestream.ChatViewModel
import app.livestream.LiveChatAdapter
import javax.inject.Inject

abstract class ArtistLiveStreamChatFragment : Fragment() {

    @Inject
    @JvmSuppressWildcards
    lateinit var chatViewModelProvider : Provider<ChatViewModel>

    /**
     * Created on first access; the fragment-scoped provider returns the same instance across view
     * recreation.
     */
    private val viewModel by lazy {
        val creator = chatViewModelProvider::get
        val factory = ViewModelFactory(creator)
        ViewModelProvider(this, factory).get(ChatViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            uk.co.valroro.lippert.R.layout.fragment_artist_livestream_chat,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = LiveChatAdapter(bubbleStyle = true)
        val chatView = view.findViewById<RecyclerView>(uk.co.valroro.lippert.R.id.live_chat_view)
        chatView.layoutManager = LinearLayoutManager(context)
        chatView.adapter = adapter

        // Null emissions are skipped, so the adapter keeps its current content.
        viewModel.messages.observe(viewLifecycleOwner) { message ->
            if (message != null) {
                adapter.submitResource(message)
            }
        }

    }

    /**
     * Runs after onViewCreated on every start, so the observer above is already registered when
     * the chat restarts.
     */
    override fun onStart() {
        super.onStart()
        viewModel.restartChat()
    }

    @Suppress("unused")
    @AndroidEntryPoint(ArtistLiveStreamChatFragment::class)
    class EntryPoint : Hilt_ArtistLiveStreamChatFragment_EntryPoint()

}
