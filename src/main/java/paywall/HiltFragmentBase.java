/*
 * Makes a PaywallFragment subclass take Hilt field injection. A FragmentComponentManager, created
 * on first request under a lock, yields the generated component. That component is cast to
 * ConversationCreateBaseInjector and injects this instance during attach, after the host context
 * is wrapped. The wrapper, the injected flag and the context-fix flag persist for the instance's
 * life and steer getContext.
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
public abstract class HiltFragmentBase extends PaywallFragment implements GeneratedComponentManager<Object> {
	/**
	 * Volatile field paired with componentManagerLock for double-checked creation in
	 * getComponentManager.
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
				// Only the first caller to reach this point under the lock builds the manager.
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
			disableGetContextFix = ContextFixFlags.isGetContextFixDisabled(super.getContext());
		}
	}

	public void injectIfNeeded() {
		if (!injected) {
			// Flag first, then inject: injection happens at most once, even if both onAttach
			// overloads run.
			injected = true;
			((ConversationCreateBaseInjector) generatedComponent()).inject(
					UnsafeCasts.unsafeCast(this));
		}
	}

	@Override
	public Context getContext() {
		// With no host context and the fix flag off, this gives null. The flag is false until the
		// first wrap, so a fragment that has never been wrapped always returns null here.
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
		Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
				"onAttach called multiple times with different Context! Hilt Fragments"
						+ " should not be retained.");
		injectContext();
		injectIfNeeded();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Unlike the Activity overload, this path does not check the wrapper's activity; both then
		// wrap and inject, each at most once.
		injectContext();
		injectIfNeeded();
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle bundle) {
		LayoutInflater inflater = super.onGetLayoutInflater(bundle);
		return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
	}

	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
	}
}
