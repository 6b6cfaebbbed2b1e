package app.rx

import io.reactivex.disposables.CompositeDisposable

/** The subscriptions that a screen or view model holds until it clears them. */
typealias DisposableBag = CompositeDisposable
