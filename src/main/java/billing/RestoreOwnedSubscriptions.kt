package billing

import io.reactivex.Completable

/** Has the backend check every purchase that the store holds for the member. */
interface RestoreOwnedSubscriptions : () -> Completable
