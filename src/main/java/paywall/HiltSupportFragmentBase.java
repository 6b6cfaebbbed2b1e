/*
 * Gives a PurchaseProgressDialog subclass Hilt field injection. The generated component comes from
 * a lazily created FragmentComponentManager and is cast to HiltBaseFragmentInjector. Its inject
 * fills this dialog's fields once, during attach and after the host context has been wrapped.
 * Inflated views and default view models then go through Hilt-aware wrappers.
 */
package paywall;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.contextfix.ContextFixFlags;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Wraps the fragment's context for Hilt and injects the fragment once it is attached.
 */
public abstract class HiltSupportFragmentBase
		extends PurchaseProgressDialog
		implements GeneratedComponentManager<Object> {
	/**
	 * Written once under componentManagerLock; volatile lets the unlocked first check see the
	 * finished object.
	 */
	public volatile FragmentComponentManager componentManager;

	public final Object componentManagerLock = new Object();

	public boolean injected = false;

	public ContextWrapper contextWrapper;

	public boolean disableGetContextFix;

	@Override
	public final Object generatedComponent() {
		return getComponentManager().generatedComponent();
	}

	public FragmentComponentManager createComponentManager() {
		return new FragmentComponentManager(this);
	}

	public final FragmentComponentManager getComponentManager() {
		if (componentManager == null) {
			synchronized (componentManagerLock) {
				if (componentManager == null) {
					componentManager = createComponentManager();
				}
			}
		}
		return componentManager;
	}

	public final void injectContext() {
		if (contextWrapper == null) {
			contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
			// The fix flag comes from the unwrapped host context and is read only with the first
			// wrap, so this class never changes it afterwards.
			disableGetContextFix = ContextFixFlags.isGetContextFixDisabled(super.getContext());
		}
	}

	public void injectIfNeeded() {
		if (!injected) {
			// Marked before inject so a repeat attach skips injection.
			injected = true;
			((HiltBaseFragmentInjector) generatedComponent()).inject(
					UnsafeCasts.unsafeCast(this));
		}
	}

	@Override
	public Context getContext() {
		if (super.getContext() == null && !disableGetContextFix) {
			return null;
		}
		injectContext();
		return contextWrapper;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ContextWrapper wrapper = contextWrapper;
		// Throws when a wrapper exists and its activity differs from the new one, so a retained
		// instance cannot be re-hosted.
		Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
				"onAttach called multiple times with different Context! Hilt Fragments"
						+ " should not be retained.");
		injectContext();
		injectIfNeeded();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		injectContext();
		injectIfNeeded();
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle bundle) {
		LayoutInflater inflater = super.onGetLayoutInflater(bundle);
		// The clone carries a wrapper of the inflater tied to this fragment, so inflated views
		// reach the fragment's component.
		return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
	}

	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		// Hilt's fragment factory wraps the superclass's default factory, which it keeps as the
		// delegate.
		return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
	}
}
