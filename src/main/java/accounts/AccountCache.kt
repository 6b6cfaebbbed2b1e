package accounts

import od.j_2
import uk.co.valroro.disciple.core.kernel.model.entity.Account

/**
 * Contract for storing an Account. read returns the stored account wrapped in j_2.
 */
interface AccountCache {
    fun save(account: Account)

    fun clear()

    fun read(): j_2<Account>
}
