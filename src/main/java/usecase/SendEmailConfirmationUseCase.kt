package usecase

import app.account.AccountRepository
import io.reactivex.Single
import uk.co.valroro.disciple.core.service.account.AccountService
import javax.inject.Inject

/** Has the backend send the confirmation e-mail again, to the member's present address. */
class SendEmailConfirmationUseCase @Inject constructor(
    private val accountRepository: AccountRepository,
    private val accountService: AccountService
) {
    /** True when the backend took the address as it stands. */
    operator fun invoke(): Single<Boolean> {
        val email = accountRepository.getCurrentAccount()?.email
            ?: return Single.error(IllegalStateException("No member with an e-mail address is signed in"))
        return accountService.changeDisplayEmail(email).map { it.email == email }
    }
}
