/*
 * Static setter that stores a DeviceHelper in a TermsPolicyActivity's network field without
 * checks, so null is kept as given.
 */
package welcome.injection;

import app.network.DeviceHelper;

import uk.co.valroro.domain.welcome.TermsPolicyActivity;

/**
 * Sets injected fields on {@link TermsPolicyActivity}.
 */
public final class TermsPolicyActivityFieldSetter {
  public static void setDispatchingAndroidInjector(TermsPolicyActivity activity,
      DeviceHelper network) {
    activity.network = network;
  }
}
