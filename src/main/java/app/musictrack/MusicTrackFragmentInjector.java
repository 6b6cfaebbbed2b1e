/*
 * Holds static setters that each write one dependency into a field of a MusicTrackFragment,
 * without checks.
 */
package app.musictrack;

import app.platform.StringProvider;

import di.Provider;

import downloads.DownloadProgressMonitor;

import uk.co.valroro.domain.music.trackview.MusicTrackFragment;

public final class MusicTrackFragmentInjector {

  /**
   * Stores the DownloadProgressMonitor in downloadProgressMonitor.
   */
  public static void setPresenter(MusicTrackFragment instance, DownloadProgressMonitor myPresenter) {
    instance.downloadProgressMonitor = myPresenter;
  }

  public static void setTrackRouter(MusicTrackFragment instance, StringProvider trackRouter) {
    instance.stringProvider = trackRouter;
  }

  /**
   * Stores the Provider itself rather than a MusicAlbumViewModel, so no view model is obtained
   * here.
   */
  public static void setViewModelFactory(MusicTrackFragment instance, Provider<MusicAlbumViewModel> viewModelFactory) {
    instance.viewModelProvider = viewModelFactory;
  }
}
