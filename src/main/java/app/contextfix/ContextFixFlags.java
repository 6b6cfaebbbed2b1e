package app.contextfix;

import android.content.Context;

import di.EntryPointLookup;

import dagger.Module;
import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.Preconditions;
import dagger.multibindings.Multibinds;

import java.util.Set;

/**
 * Reads the DisableFragmentGetContextFix binding through an entry point on the given context.
 */
public final class ContextFixFlags {

  /**
   * Returns whether the Fragment getContext fix is disabled: the bound flag, or true when none is bound.
   */
  public static boolean isGetContextFixDisabled(Context appContext) {
    Set<Boolean> flagSet = EntryPointLookup.get(appContext, ContextFixFlagSource.class).values();
    // Two or more bound values throw here instead of one being picked.
    Preconditions.checkState(
            flagSet.size() <= 1,
            "Cannot bind the flag @DisableFragmentGetContextFix more than once."
    );
    // An empty set means no binding, so the fix defaults to disabled.
    return (flagSet.isEmpty()) ? true : flagSet.iterator().next();
  }

  /**
   * Supplies the bound values of the flag.
   *
   * <p>The {@code ContextFixFlagSource#values()} set might contain at most one Boolean and
   * says whether the Fragment getContext fix is disabled.
   *
   * @see app.contextfix.ContextFixFlags#isGetContextFixDisabled(Context)
   */
  @EntryPoint
  @InstallIn(SingletonComponent.class)
  public interface ContextFixFlagSource {

    /** Returns the set containing the flag value. */
    Set<Boolean> values();
  }

  /** Declares the flag's set; no module of the app puts a value in it, so the fix stays on. */
  @Module
  @InstallIn(SingletonComponent.class)
  public abstract static class FlagSetModule {
    @Multibinds
    abstract Set<Boolean> values();
  }
}
