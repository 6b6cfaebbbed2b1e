/*
 * Contract that HiltArchiveFolderFragment casts its generated component to for injection.
 */
package uk.co.valroro.feature.archive.ui;

public interface ArchiveFolderInjector {
  void inject(ArchiveFolderFragment.EntryPoint entrypoint);
}
