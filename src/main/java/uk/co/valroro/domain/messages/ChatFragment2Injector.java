package uk.co.valroro.domain.messages;

/**
 * The fragment casts its component to this type to inject itself.
 */
public interface ChatFragment2Injector {
  void inject(ChatFragment2.EntryPoint entrypoint);
}
