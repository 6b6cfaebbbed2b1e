/*
 * Keeps one CompositeDisposable per ScopeStage, created lazily by getDisposable and replaced on
 * disposeScope.
 */
package app.mvvm

import io.reactivex.disposables.CompositeDisposable

interface ScopedDisposables : LifecycleBound {
  fun disposeScope(scope: ScopeStage) {
    getDisposable(scope).dispose()
    // A disposed CompositeDisposable disposes anything added later at once, so a fresh one is
    // stored for later subscriptions in this scope.
    createDisposable(scope)
  }

  fun createDisposable(scope: ScopeStage): CompositeDisposable {
    val disposable = CompositeDisposable()
    scopeDisposables[scope] = disposable
    return disposable
  }

  val scopeDisposables: MutableMap<ScopeStage, CompositeDisposable> get() = commentsState

  /** The comments screen's and composer's names for [scopeDisposables]: each owner overrides one. */
  val commentsState: MutableMap<ScopeStage, CompositeDisposable> get() = disposablesByEvent
  /**
   * These three getters read each other in a cycle, so an implementer must override one of them.
   */
  val disposablesByEvent: MutableMap<ScopeStage, CompositeDisposable> get() = scopeDisposables

  fun getDisposable(scope: ScopeStage): CompositeDisposable {
    return scopeDisposables[scope] ?: createDisposable(scope)
  }
}
