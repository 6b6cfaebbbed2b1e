/*
 * Names the two lifetimes that ScopedDisposables keeps separate subscription groups for.
 */
package app.mvvm

enum class ScopeStage {
  CREATE,
  VIEW;
}
