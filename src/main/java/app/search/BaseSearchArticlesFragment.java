/*
 * Supplies Hilt component wiring and one-time injection for the SearchBarFragment subclass that
 * backs SearchArticlesFragment. The l1 and m1 overrides wrap the superclass l0 context in a
 * component-backed ContextWrapper and then inject through a lazily built FragmentComponentManager,
 * so only the first of them does real work. The l0 and y1 overrides expose that wrapper, or an
 * inflater cloned onto a fresh wrapper. The v override routes the superclass value through
 * ViewModelFactories.forFragment.
 */
package app.search;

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
import app.fragment.SearchBarFragment;
import app.viewmodel.ViewModelFactories;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import uk.co.valroro.domain.search.SearchArticlesFragment;

public abstract class BaseSearchArticlesFragment extends SearchBarFragment implements ComponentHolder {
    /**
     * Assigned only by initializeContext and never cleared here; it is null until the first attach
     * or an l0 call with a non-null superclass context.
     */
    public ContextWrapper componentContext;
    public boolean disableGetContextFix;
    /**
     * Volatile, so a thread passing the unlocked null check in getComponentManager sees a
     * completely constructed manager.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentLock = new Object();
    /**
     * Becomes true just before the inject call, so later attach callbacks skip injection.
     */
    public boolean injected = false;

    public final FragmentComponentManager getComponentManager() {
        // Double-checked locking: the second null check under componentLock ensures only one
        // manager is ever created.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    public final void initializeContext() {
        if (this.componentContext == null) {
            // The wrapper and the flag are set together here and never reassigned afterwards.
            this.componentContext = FragmentComponentManager.createContextWrapper(super.l0(), this);
            this.disableGetContextFix = ContextFixFlags.isGetContextFixDisabled(super.l0());
        }
    }

    public void l1(Activity activity) {
        super.l1(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // Passes on the first attach because no wrapper exists yet; a later attach must resolve to
        // the same activity or checkState fails with this message.
        Checks.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeContext();
        injectIfNecessary();
    }

    public void m1(Context context) {
        super.m1(context);
        initializeContext();
        injectIfNecessary();
    }

    public Context l0() {
        // Before initializeContext has run, the flag is still false, so a null superclass context
        // gives null rather than a wrapper around null.
        if (super.l0() == null && !this.disableGetContextFix) {
            return null;
        }
        initializeContext();
        return this.componentContext;
    }

    public LayoutInflater y1(Bundle savedInstanceState) {
        LayoutInflater inflater = super.y1(savedInstanceState);
        // Views inflated through the clone resolve the component-backed wrapper as their context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    public FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    // Injects this fragment's dependencies once.
    public void injectIfNecessary() {
        if (!this.injected) {
            // The cast below requires the generated component to be a SearchArticlesComponent and
            // this object to be a SearchArticlesFragment at runtime.
            this.injected = true;
            ((SearchArticlesComponent) generatedComponent()).inject((SearchArticlesFragment) Casts.unsafeCast(this));
        }
    }

    public m0_2.b_2 v() {
        // forFragment receives this fragment and the superclass v value, and its result is
        // returned unchanged.
        return ViewModelFactories.forFragment(this, super.v());
    }
}
