/*
 * Acts as the Hilt base for NotificationCentreFragment. It wraps the host context and injects the
 * subclass exactly once through a lazily created FragmentComponentManager. Both onAttach overloads
 * run ensureContext first, then injectOnce. ensureContext builds the context wrapper and reads the
 * getContext-fix flag from ContextFixFlags. getContext, the layout inflater and the default view
 * model factory all go through Hilt's fragment helpers, so code using this fragment sees the
 * wrapped context rather than the raw host.
 */
package app.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.contextfix.ContextFixFlags;
import app.fragment.RecyclerFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.GeneratedComponentManager;

import uk.co.valroro.domain.notificationcentre.NotificationCentreFragment;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class NotificationCentreBaseFragment extends RecyclerFragment implements GeneratedComponentManager<Object> {

  /**
   * Wrapper made by FragmentComponentManager around the host context; null until ensureContext
   * first runs, then never replaced.
   */
  public ContextWrapper baseContext;
  /**
   * Copied from ContextFixFlags in ensureContext; when true, getContext keeps returning the
   * wrapper even after the fragment's own context becomes null.
   */
  public boolean disableGetContextFix;

  /**
   * The lazily created component manager of this fragment.
   */
  public volatile FragmentComponentManager componentManager;
  /**
   * Guards only the first creation of componentManager.
   */
  public final Object componentLock = new Object();

  /**
   * Whether this fragment has already been injected.
   */
  public boolean injected = false;

  /**
   * After a detach, super.getContext() is null again: with the flag false this returns null, with
   * it true it returns the wrapper kept from the earlier attach.
   */
  @Override
  public Context getContext() {
    // disableGetContextFix is false until ensureContext first runs, so before any attach this returns
    // null.
    if (super.getContext() == null && !disableGetContextFix) {
      return null;
    }
    ensureContext();
    return baseContext;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Read before ensureContext so a repeated attach is compared with the activity behind the
    // first wrapper.
    ContextWrapper wrappedContext = baseContext;
    // On first attach baseContext is null, so the check passes; a later attach to a different
    // activity throws.
    Preconditions.checkState(
            wrappedContext == null || FragmentComponentManager.findActivity(wrappedContext) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not "
                    + "be retained."
    );
    ensureContext();
    // The injected guard makes repeated onAttach calls inject only once.
    injectOnce();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureContext();
    injectOnce();
  }

  /**
   * Returns the component manager of this fragment, creating it on first use with
   * double-checked locking.
   *
   * @return The component manager of this fragment.
   */
  public final FragmentComponentManager getComponentManager() {
    // The outer check skips the lock once the manager exists; the volatile field lets other
    // threads see the finished manager.
    if (componentManager == null) {
      synchronized (componentLock) {
        // Rechecked under the lock so two racing threads create only one manager.
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public final void ensureContext() {
    // Runs its body once; later attaches keep the first wrapper and flag value.
    if (baseContext == null) {
      baseContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      // The flag is looked up through the unwrapped host context.
      disableGetContextFix = ContextFixFlags.isGetContextFixDisabled(super.getContext());
    }
  }

  public void injectOnce() {
    if (!injected) {
      // Marked before injecting, so a nested call during injection, or a retry after inject
      // throws, does not inject again.
      injected = true;
      ((NotificationCentreComponent) generatedComponent())
              .inject((NotificationCentreFragment) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
    // Views inflated with the returned inflater get a context wrapped around this fragment.
    return result.cloneInContext(FragmentComponentManager.createContextWrapper(result, this));
  }

  @Override
  public final Object generatedComponent() {
    // Creates the component manager on the first call, then delegates to it.
    return getComponentManager().generatedComponent();
  }

  /**
   * Creates a new component manager for this fragment.
   */
  public FragmentComponentManager createComponentManager() {
    // Not final, so a subclass can supply another manager; getComponentManager calls it at most
    // once per instance.
    return new FragmentComponentManager(this);
  }


  /**
   * Wraps the default view model factory of this fragment.
   */
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hands the superclass factory to DefaultViewModelFactories, which decides how view models for
    // this fragment are made.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
