package account

import either.getOrThrow
import io.reactivex.Single
import javax.inject.Inject
import uk.co.valroro.disciple.core.service.account.AccountService

/** What deleting the account came to. */
data class DeleteAccountResult(val deleted: Boolean)

/** Deletes the member's account on the backend. */
class DeleteAccountAction @Inject constructor(private val accountService: AccountService) {
    /**
     * The backend's account deletion takes no option for the member's content for followers, so
     * the page offers none and [deleteFollowerContent] is false.
     */
    operator fun invoke(deleteFollowerContent: Boolean): Single<DeleteAccountResult> =
        accountService.deleteAccount().firstOrError().map { it.getOrThrow(); DeleteAccountResult(deleted = true) }
}
