/*
 * Lets a LinkState's owner receive it once submit is called.
 */
package app.link

interface LinkCallback {
    fun onLinkReady(state: LinkState)
}
