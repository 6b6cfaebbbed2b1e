/*
 * Single hook through which a requested ReplyThread reaches its handler.
 */
package app.comments.input

interface ReplyThreadController {
    fun onThreadRequested(thread: ReplyThread)
}
