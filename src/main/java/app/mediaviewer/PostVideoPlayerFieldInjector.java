/*
 * Static setters that write four collaborators into a PostVideoPlayerFragment's fields without any
 * checks.
 */
package app.mediaviewer;

import app.platform.ShareBuilder;

import uk.co.valroro.domain.video.PostVideoPlayerFragment;

import tracking.MediaType;

/**
 * Target fields differ from the method and parameter names: a MediaType goes to postTracker, an
 * InputMode to shareFacebook, and a ShareBuilder to shareHelper.
 */
public final class PostVideoPlayerFieldInjector {

  public static void setPresenter(PostVideoPlayerFragment instance, ExoPlayerFactory presenter) {
    instance.exoPlayerFactory = presenter;
  }

  public static void setSettings(PostVideoPlayerFragment instance, MediaType settings) {
    instance.postTracker = settings;
  }

  public static void setPlaybackController(PostVideoPlayerFragment instance,
      InputMode playbackController) {
    instance.shareFacebook = playbackController;
  }

  public static void setVideoListener(PostVideoPlayerFragment instance, ShareBuilder videoListener) {
    instance.shareHelper = videoListener;
  }
}
