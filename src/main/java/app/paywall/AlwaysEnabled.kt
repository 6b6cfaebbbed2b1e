/*
 * Answers every isEnabled call with true; it holds no state.
 */
package app.paywall

object AlwaysEnabled {
  fun isEnabled(): Boolean = true
}
