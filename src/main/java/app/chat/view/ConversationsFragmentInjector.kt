package app.chat.view

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.components.FragmentComponent
import uk.co.valroro.domain.messages.ConversationsFragment

/** The fragment component injects the conversations list through this, once per fragment. */
@EntryPoint
@InstallIn(FragmentComponent::class)
interface ConversationsFragmentInjector {
    fun inject(fragment: ConversationsFragment)
}
