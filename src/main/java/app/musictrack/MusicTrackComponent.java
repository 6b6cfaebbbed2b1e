/*
 * Declares the inject call that HiltMusicTrackFragmentBase.injectOnce makes on its component.
 */
package app.musictrack;

import uk.co.valroro.domain.music.trackview.MusicTrackFragment;

public interface MusicTrackComponent {

  void inject(MusicTrackFragment musicTrackFragment);
}
