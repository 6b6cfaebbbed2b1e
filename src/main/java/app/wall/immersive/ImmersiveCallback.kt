package app.wall.immersive

/** What a tap on a post's header or picture on the immersive wall asks for. */
fun interface ImmersiveCallback {
    fun onHeaderClick()
}
