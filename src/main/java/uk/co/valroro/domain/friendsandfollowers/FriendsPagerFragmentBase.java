/*
 * Adds component-based injection to FriendsPagerFragment. On either attach it first builds a
 * context wrapper once, then injects the fragment once through the component object, cast to
 * FriendsPagerEntryPointInjector. The component object comes from a FragmentComponentManager that
 * is created lazily under componentLock. initializeContext runs before inject in both onAttach
 * overloads.
 */
package uk.co.valroro.domain.friendsandfollowers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import kd.c_2;
import kd.d_2;

public abstract class FriendsPagerFragmentBase extends FriendsPagerFragment implements kd.b_2 {

    /**
     * Marked volatile so the unlocked first check in getComponentManager sees a manager fully
     * built by another thread.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentLock = new Object();

    /**
     * Set before the inject call, so a later attach does not inject again, even if the first
     * inject threw.
     */
    public boolean injected = false;

    public ContextWrapper contextWrapper;

    public boolean disableGetContextFix;

    @Override
    public Context getContext() {
        // Gives null before attach unless disableGetContextFix is set. Otherwise it gives the
        // wrapper, never the host context.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        } else {
            initializeContext();
            return contextWrapper;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = contextWrapper;
        // On the first attach wrapper is null, so the condition holds. On later attaches it holds
        // only when the existing wrapper resolves to this same activity.
        c_2.d(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeContext();
        inject();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Clones the inflater around a new wrapper of the inflater's context, separate from
        // contextWrapper. Views inflated with it get that wrapper as their context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    public FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    // Double-checked locking so the component manager is created only once.
    public final FragmentComponentManager getComponentManager() {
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
        // The wrapper is built once, and disableGetContextFix is fixed from the context present at
        // that moment.
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = fd.a_2.a(super.getContext());
        }
    }

    public void inject() {
        if (!injected) {
            // The cast throws ClassCastException if the component object does not implement
            // FriendsPagerEntryPointInjector.
            injected = true;
            ((FriendsPagerEntryPointInjector) generatedComponent()).inject((FriendsPagerFragment.EntryPoint) d_2.a(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return id.a_2.b(this, super.getDefaultViewModelProviderFactory());
    }
}
