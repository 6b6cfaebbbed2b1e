package app.viewmodel

import app.disposables.Disposer
import app.host.CommentHost

/** A view model whose screen shows its messages (the message pipe) and that holds its subscriptions. */
interface MessageHost : CommentHost, Disposer
