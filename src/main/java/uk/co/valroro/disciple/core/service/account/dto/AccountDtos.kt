package uk.co.valroro.disciple.core.service.account.dto

import uk.co.valroro.disciple.core.kernel.model.entity.AgreedLegal

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.repository.account.model.entity.MailingItem

/** A member as the backend serves them. */
/** A member as the backend sends them where an event names who goes. */
typealias AccountDto = UserDto

/** The account's answers name the fields as here; an event's goers come under the alternate names. */
class UserDto(
    val id: String,
    val email: String? = null,
    val username: String? = null,
    @SerializedName("displayName", alternate = ["display_name"]) val displayName: String? = null,
    @SerializedName("avatarUrl", alternate = ["avatar"]) val avatarUrl: String? = null,
    val roleType: String? = null,
    val isSuperUser: Boolean = false,
    val isStaff: Boolean = false,
    val canGoLive: Boolean = false,
    val canSetPostOptions: Boolean = false,
    val agreedLegal: AgreedLegal? = null,
    val emailConfirmed: Boolean? = null,
    val customUserValues: Map<String, String>? = null
)

class AccountResponseDto(val user: UserDto)

class RegisterResponseDto(val user: UserDto)

/** The community's custom profile fields, as the backend serves them. */
typealias CustomUserFieldsDto = JsonElement

/** The member's invitation link. */
class AccountInviteLinkDto(val invite_link: InviteLinkDto? = null) {
    class InviteLinkDto(val url: String? = null)
}

class ChangeEmailResponseDto(val email: String? = null)

class CreateAvatarRequestDto(val key: String? = null)

class CreateAvatarResponseDto(val avatarUrl: String? = null)

class MailingResponseDto(val mailingLists: List<MailingItem>? = null)

class EmailParamDto(val email: String)

class MagicLinkParamDto(val code: String)

class LoginParamDto(val email: String, val password: String)

class PasswordResetParamDto(val email: String)

class RegisterParamDto(val email: String, val password: String, val birthDay: Int, val birthMonth: Int)

class LegalDocumentUpdateParamDto(val documentId: Int?, val version: Int?)

class UpdateAccountRequestDto(
    val dob: DateTime?,
    val firstName: String?,
    val lastName: String?,
    val location: String?,
    val bio: String?,
    val isPublic: Boolean,
    val displayName: String? = null,
    /** Set while the member first fills in the profile, in onboarding. */
    val createFlow: Boolean = false
)

class DigestEmailRequestDto(
    private val newsletter2017: Boolean?,
    private val newsletterDeals: Boolean?,
    private val newsletterProduction: Boolean?,
    private val newsletterEvent: Boolean?,
    private val newsletterCampaign: Boolean?
) {
    /** The preferences that are set, by name. */
    fun toHashMap(): HashMap<String, Boolean> = hashMapOf<String, Boolean>().apply {
        newsletter2017?.let { put("newsletter2017", it) }
        newsletterDeals?.let { put("newsletterDeals", it) }
        newsletterProduction?.let { put("newsletterProduction", it) }
        newsletterEvent?.let { put("newsletterEvent", it) }
        newsletterCampaign?.let { put("newsletterCampaign", it) }
    }
}
