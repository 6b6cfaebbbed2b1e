/*
 * Gives a recycler fragment Hilt field injection. The FragmentComponentManager is made on first
 * use and supplies the generated component, which injectIfNeeded casts to
 * ConversationsFragmentInjector to fill this fragment's fields. Attach first wraps the host
 * context, then injects. Later getContext calls, layout inflation and default view model creation
 * use Hilt-aware objects.
 */
package app.chat.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.fragment.RecyclerFragment;

import app.contextfix.ContextFixFlags;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.GeneratedComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * Wraps the fragment's context for Hilt and injects the fragment once it is attached.
 */
public abstract class ConversationsFragmentBase extends RecyclerFragment implements GeneratedComponentManager {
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
					// Created at most once; createComponentManager is the hook a subclass can
					// override to supply a different manager.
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
			injected = true;
			((ConversationsFragmentInjector) generatedComponent()).inject(
					UnsafeCasts.unsafeCast(this));
		}
	}

	@Override
	public Context getContext() {
		// Returns null while there is no host context, unless the fix flag read during the first
		// wrap is true; then the stored wrapper is returned even after detach.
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
		// An existing wrapper must resolve to this same activity, so re-attaching a kept instance
		// to a new activity fails.
		Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
				"onAttach called multiple times with different Context! Hilt Fragments"
						+ " should not be retained.");
		injectContext();
		injectIfNeeded();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Context wrapping comes first so the wrapper is in place before injected members are
		// filled; both steps do nothing on repeat calls.
		injectContext();
		injectIfNeeded();
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle bundle) {
		LayoutInflater inflater = super.onGetLayoutInflater(bundle);
		// Views inflated for this fragment get a wrapper around the inflater's context that is
		// tied to this fragment.
		return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
	}

	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
	}
}
