/*
 * Gives ChatFragment2 Dagger Hilt field injection. A lazily built FragmentComponentManager
 * supplies the component. Both onAttach overloads call super, then initContext, then
 * injectIfNeeded, so the context wrapper exists before the single injection. getContext returns
 * the cached wrapper. onGetLayoutInflater clones the inflater around a fresh wrapper, and the
 * default ViewModel factory is wrapped by Hilt's fragment factory.
 */
package uk.co.valroro.domain.messages;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import app.contextfix.ContextFixFlags;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltChatFragment2 extends ChatFragment2 implements GeneratedComponentManager<Object> {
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
   * one manager.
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
    // Runs only once, so later calls keep the first wrapper and the flag read from ContextFixFlags
    // even if the base context changes.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      disableGetContextFix = ContextFixFlags.isGetContextFixDisabled(super.getContext());
    }
  }

  public void injectIfNeeded() {
    if (!injected) {
      // The flag is set before injecting, so a nested call returns at once; the component must
      // implement ChatFragment2Injector or the cast throws.
      injected = true;
      ((ChatFragment2Injector) generatedComponent()).inject((ChatFragment2.EntryPoint) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle bundle) {
    LayoutInflater localInflater = super.onGetLayoutInflater(bundle);
    return localInflater.cloneInContext(FragmentComponentManager.createContextWrapper(localInflater, this));
  }

  @Override
  public Context getContext() {
    // Before attachment there is no base context to wrap
    if (super.getContext() == null && !disableGetContextFix) {
      return null;
    }
    // Once an attach has cached a wrapper, a detached fragment with the flag set gets that wrapper
    // back rather than null.
    initContext();
    return contextWrapper;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper contextWrapper = this.contextWrapper;
    // checkState throws IllegalStateException if a repeat attach finds a different activity behind
    // the cached wrapper; a first attach has no wrapper and passes.
    Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    initContext();
    injectIfNeeded();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    initContext();
    injectIfNeeded();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hilt's factory wraps the superclass factory.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
