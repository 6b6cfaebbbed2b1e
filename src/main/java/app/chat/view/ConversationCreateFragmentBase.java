/*
 * Adds Hilt field injection to a circular-reveal fragment. On attach the host context is wrapped
 * once. Then the generated component, built lazily by a FragmentComponentManager, is cast to
 * ConversationCreateFragmentInjector and injects this fragment. After that, getContext, inflated
 * views and the view model factory all go through Hilt. The manager, wrapper, injected flag and
 * context-fix flag are each set at most once per instance by this class.
 */
package app.chat.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.fragment.CircularRevealFragment;

import app.contextfix.ContextFixFlags;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Wraps the fragment's context for Hilt and injects the fragment once it is attached.
 */
public abstract class ConversationCreateFragmentBase extends CircularRevealFragment implements GeneratedComponentManager<Object> {
	/**
	 * Volatile so that threads skipping the lock in getComponentManager see a fully built manager.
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
				// Rechecked under the lock so two racing callers cannot each create a manager.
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
			// Set before inject runs, so later attaches through either onAttach overload never
			// inject twice.
			injected = true;
			((ConversationCreateFragmentInjector) generatedComponent()).inject(
					UnsafeCasts.unsafeCast(this));
		}
	}

	@Override
	public Context getContext() {
		// Until injectContext has run the fix flag is false, so an unattached fragment gives null.
		// With the flag true, a detached fragment keeps getting the wrapper made earlier.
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
		// Fails when an existing wrapper belongs to another activity, that is, when the fragment
		// is being attached to a second host.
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
		return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
	}

	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
	}
}
