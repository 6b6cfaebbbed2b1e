package accounts

import io.reactivex.Maybe
import uk.co.valroro.disciple.core.kernel.model.entity.Account

/**
 * Contract for storing an Account. read returns the stored account wrapped in Maybe.
 */
interface AccountCache {
    fun save(account: Account)

    fun clear()

    fun read(): Maybe<Account>
}
