/*
 * Installed as a Hilt entry point on FragmentComponent, so HiltChatFragment2 can cast its
 * component here.
 */
package uk.co.valroro.domain.messages;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ChatFragment2Injector {
  void inject(ChatFragment2.EntryPoint entrypoint);
}
