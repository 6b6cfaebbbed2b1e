/*
 * Declares one method, handleBack, whose Boolean result each implementer chooses.
 */
package app.fragment

interface BackHandler {
    fun handleBack(): Boolean
}
