/*
 * Supplies Hilt component wiring and one-time field injection for a FriendsListFragment subclass.
 * The l1 and m1 overrides both wrap the context returned by the superclass l0 in a
 * component-backed ContextWrapper, then inject through a lazily created FragmentComponentManager.
 * Whichever override runs first does the work, and later calls find the wrapper and the injected
 * flag already set. The l0 and y1 overrides give callers that wrapper, or an inflater cloned onto
 * a new wrapper. The v override passes the superclass result through
 * ViewModelFactories.forFragment.
 */
package app.friend;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.m0_2;

import app.component.Casts;
import app.component.Checks;
import app.component.ComponentHolder;
import app.contextfix.ContextFixFlags;
import app.viewmodel.ViewModelFactories;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

public abstract class BaseHiltFragment extends FriendsListFragment implements ComponentHolder {
  /**
   * Built once by initializeContext and reused afterwards; it stays null until l1, m1, or an l0
   * call with a non-null superclass context.
   */
  public ContextWrapper componentContext;

  public boolean disableGetContextFix;

  /**
   * Volatile, so the unlocked first check in getComponentManager sees a fully built manager once
   * another thread has published it.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentLock = new Object();

  /**
   * Set to true before the injection call, so repeated attach calls inject at most once.
   */
  public boolean injected = false;

  /** Returns the lazily created {@link FragmentComponentManager}. */
  public final FragmentComponentManager getComponentManager() {
    // Double-checked locking: only the first caller that still finds the field null while holding
    // componentLock creates the manager.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public final void initializeContext() {
    if (componentContext == null) {
      // The flag is read in the same step as the wrapper is built, and this is the only place
      // either is assigned.
      componentContext = FragmentComponentManager.createContextWrapper(super.l0(), this);
      disableGetContextFix = ContextFixFlags.isGetContextFixDisabled(super.l0());
    }
  }

  @Override
  public void l1(final Activity activity) {
    super.l1(activity);
    final ContextWrapper wrappedContext = componentContext;
    // A first attach passes because no wrapper exists yet; a later attach passes only if the
    // existing wrapper resolves to the same activity.
    Checks.checkState(
        wrappedContext == null || FragmentComponentManager.findActivity(wrappedContext) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    initializeContext();
    injectIfNecessary();
  }

  @Override
  public void m1(final Context context) {
    super.m1(context);
    initializeContext();
    injectIfNecessary();
  }

  /** @return The fragment's {@link Context}. */
  @Override
  public Context l0() {
    // Until initializeContext has run, the flag is still false, so a null superclass context
    // returns null instead of building a wrapper around null.
    if (super.l0() == null && disableGetContextFix == false) {
      return null;
    }

    initializeContext();
    return componentContext;
  }

  @Override
  public LayoutInflater y1(final Bundle savedInstanceState) {
    LayoutInflater inflater = super.y1(savedInstanceState);
    // The cloned inflater carries a component-backed wrapper, so views inflated through it resolve
    // that wrapper as their context.
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  /** Creates the component manager. */
  public FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  /** Returns the generated component used by this injected fragment. */
  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  /** Injects this fragment's dependencies once. */
  public void injectIfNecessary() {
    if (!injected) {
      // The cast below assumes that the generated component implements FragmentInjector and that
      // this object is a FriendsListPage at runtime.
      injected = true;
      ((FragmentInjector) generatedComponent())
          .injectFragment(((FriendsListFragment.FriendsListPage) Casts.unsafeCast(this)));
    }
  }

  @Override
  public m0_2.b_2 v() {
    // The superclass v result is handed to forFragment together with this fragment, and whatever
    // forFragment returns is used.
    return ViewModelFactories.forFragment(this, super.v());
  }
}
