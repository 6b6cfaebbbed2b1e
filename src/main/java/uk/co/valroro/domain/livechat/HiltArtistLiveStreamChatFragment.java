/*
 * Gives ArtistLiveStreamChatFragment Dagger Hilt field injection. A lazily built
 * FragmentComponentManager supplies the component. Each attach override calls super, then builds
 * the cached context wrapper through initContext, then injects once through injectIfNeeded. The
 * context override returns that wrapper, and the inflater override clones the inflater around a
 * fresh wrapper.
 */
package uk.co.valroro.domain.livechat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.m0_2;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import kd.c_2;
import kd.d_2;

public abstract class HiltArtistLiveStreamChatFragment extends ArtistLiveStreamChatFragment implements kd.b_2 {
  public volatile FragmentComponentManager componentManager;

  public final Object componentLock = new Object();

  public ContextWrapper contextWrapper;

  public boolean disableGetContextFix;

  public boolean injected = false;

  public FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  /**
   * Double-checked locking on the volatile field means concurrent first calls still create exactly
   * one manager; subclasses can change what createComponentManager builds but not this getter.
   */
  public final FragmentComponentManager getComponentManager() {
    if (componentManager == null) {
      synchronized (componentLock) {
        if(componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public final void initContext() {
    // Runs only once, so later calls keep the first wrapper and flag even if the base value
    // changes.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.l0(), this);
      disableGetContextFix = fd.a_2.a(super.l0());
    }
  }

  public void injectIfNeeded() {
    // The flag is set before injecting, so a nested call returns at once; the component must
    // implement ArtistLiveStreamChatInjector or the cast throws.
    if (!injected) {
      injected = true;
      ((ArtistLiveStreamChatInjector) generatedComponent()).inject((ArtistLiveStreamChatFragment.EntryPoint) d_2.a(this));
    }
  }

  @Override
  public LayoutInflater y1(Bundle bundle) {
    LayoutInflater localInflater = super.y1(bundle);
    return localInflater.cloneInContext(FragmentComponentManager.createContextWrapper(localInflater, this));
  }

  @Override
  public Context l0() {
    // Before attachment there is no base context to wrap
    if (super.l0() == null && !disableGetContextFix) {
      return null;
    }
    // Once an attach has cached a wrapper, a null base value with the flag set returns that
    // wrapper rather than null.
    initContext();
    return contextWrapper;
  }

  @Override
  public void l1(Activity activity) {
    super.l1(activity);
    ContextWrapper contextWrapper = this.contextWrapper;
    c_2.d(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    initContext();
    injectIfNeeded();
  }

  @Override
  public void m1(Context context) {
    super.m1(context);
    initContext();
    injectIfNeeded();
  }

  @Override
  public m0_2.b_2 v() {
    return id.a_2.b(this, super.v());
  }
}
