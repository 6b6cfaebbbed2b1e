/*
 * Hilt entry point in the fragment component; the conversation-create base class casts its
 * generated component to this type and calls inject on itself.
 */
package app.chat.view;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

import uk.co.valroro.domain.messages.ConversationCreateFragment;

@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ConversationCreateFragmentInjector {
  /**
   * Injects dependencies into the given instance.
   */
  void inject(ConversationCreateFragment hiltFragment_conversationCreateFragment);
}
