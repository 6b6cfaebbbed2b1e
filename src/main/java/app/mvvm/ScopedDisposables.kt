package app.mvvm

import sd.b_2

interface ScopedDisposables : LifecycleBound {
  /**
   * Disposes the scope's current holder, then replaces it so getDisposable returns a new one.
   */
  fun disposeScope(scope: ScopeStage) {
    getDisposable(scope).dispose()
    createDisposable(scope)
  }

  fun createDisposable(scope: ScopeStage): b_2 {
    val disposable = b_2()
    scopeDisposables()[scope] = disposable
    return disposable
  }

  fun scopeDisposables(): MutableMap<ScopeStage, b_2>

  fun getDisposable(scope: ScopeStage): b_2 {
    return scopeDisposables()[scope] ?: createDisposable(scope)
  }
}
