/*
 * Callback that receives the holder when it dispatches a state change.
 */
package app.button

interface ButtonStateListener {
    fun onStateChanged(holder: ButtonStateHolder)
}
