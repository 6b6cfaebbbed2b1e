/*
 * Contract for anything that reports a read-only count of items.
 */
package app.ext

interface ItemCounter {
    val itemCount: Int
}
