/*
 * Declares one reset method that returns a Boolean to its caller.
 */
package app.fragment

interface Resettable {
    fun reset(): Boolean
}
