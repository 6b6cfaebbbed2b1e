package app.chat.view;

import uk.co.valroro.domain.messages.ConversationCreateFragment;

/**
 * The generated component must implement this, because ConversationCreateFragmentBase casts to it
 * before injecting.
 */
public interface ConversationCreateFragmentInjector {
  /**
   * Injects dependencies into the given instance.
   */
  void inject(ConversationCreateFragment hiltFragment_conversationCreateFragment);
}
