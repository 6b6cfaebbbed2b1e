/*
 * Static setters that assign the collaborators of an ArtistBroadcastActivity2 directly to its
 * fields. There are no checks, so call order does not matter and a null argument is stored as is.
 */
package app.livestream;

import app.platform.OrientationSensorTracker;
import app.platform.PermissionHelper;

import bandwidth.BandwidthSubject;

import session.SessionListener;

import uk.co.valroro.domain.livechat.ArtistBroadcastActivity2;

/**
 * Go by parameter type, not method name: setChatPresenter sets artistStreamMessenger,
 * setChatRouter sets bandwidthSubject, setChatView sets permissionHelper and setChatInput sets
 * sensorOrientationChecker.
 */
public final class ArtistBroadcastFieldInjector {

  public static void setChatPresenter(ArtistBroadcastActivity2 instance,
      SessionListener artistStreamMessenger) {
    instance.artistStreamMessenger = artistStreamMessenger;
  }

  public static void setChatRouter(ArtistBroadcastActivity2 instance,
      BandwidthSubject bandwidthSubject) {
    instance.bandwidthSubject = bandwidthSubject;
  }

  public static void setChatView(ArtistBroadcastActivity2 instance,
      PermissionHelper permissionHelper) {
    instance.permissionHelper = permissionHelper;
  }

  public static void setChatInput(ArtistBroadcastActivity2 instance,
      OrientationSensorTracker sensorOrientationChecker) {
    instance.sensorOrientationChecker = sensorOrientationChecker;
  }
}
