/*
 * Supplies a default span count of zero to implementers.
 */
package app.fragment

interface Scrollable {

    fun getSpanCount(): Int {
        return 0
    }
}
