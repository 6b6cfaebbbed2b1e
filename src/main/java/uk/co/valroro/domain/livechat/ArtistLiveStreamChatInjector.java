/*
 * Contract that HiltArtistLiveStreamChatFragment casts its generated component to for injection.
 */
package uk.co.valroro.domain.livechat;

public interface ArtistLiveStreamChatInjector {
  void inject(ArtistLiveStreamChatFragment.EntryPoint entrypoint);
}
