/*
 * Holds one button's id, name, optional url, secret flag and product name.
 */
package app.button

data class ButtonData(val id: Int, val name: String, val url: String?, val secret: Boolean, val productName: String?)
