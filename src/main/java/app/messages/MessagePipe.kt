package app.messages

/** The screens' message pipe, as MessagePipeHandlerObserver names it. */
typealias MessagePipe = app.host.CommentHost
