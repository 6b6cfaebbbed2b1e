package account.wall

import app.groupmembers2.ActionBarViewModel
import tn.WallWidget
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField

/**
 * Names the wall's top bar after the account (with the button that edits its profile), and makes the row of the account's profile fields
 * once both the account and the community's fields are known.
 */
class ActionBarItemMapper(
    private val actionBar: ActionBarViewModel,
    private val wall: AccountWallViewModel
) : (Account?, ArrayList<CustomUserField>?) -> WallWidget? {
    override fun invoke(account: Account?, fields: ArrayList<CustomUserField>?): WallWidget? {
        account?.displayName?.let { actionBar.setDisplayName(it, ownProfile = true) }
        return if (account == null || fields == null) null else wall.buildCustomFieldsItem(account.customValues, fields)
    }
}
