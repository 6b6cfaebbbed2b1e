package uk.co.valroro.disciple.core.service.account

import aj.d_2

import aq.e_2

import com.google.gson.JsonObject

import od.b_2
import od.o_2
import od.u_2

import uk.co.valroro.disciple.core.kernel.model.value.BadgesResponse
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.account.model.entity.MarketingPreferences
import uk.co.valroro.disciple.core.service.account.dto.AccountInviteLinkDto
import uk.co.valroro.disciple.core.service.account.dto.AccountResponseDto
import uk.co.valroro.disciple.core.service.account.dto.CreateAvatarRequestDto
import uk.co.valroro.disciple.core.service.account.dto.CreateAvatarResponseDto
import uk.co.valroro.disciple.core.service.account.dto.CustomUserFieldsDto
import uk.co.valroro.disciple.core.service.account.dto.EmailParamDto
import uk.co.valroro.disciple.core.service.account.dto.LegalDocumentUpdateParamDto
import uk.co.valroro.disciple.core.service.account.dto.LoginParamDto
import uk.co.valroro.disciple.core.service.account.dto.MagicLinkParamDto
import uk.co.valroro.disciple.core.service.account.dto.MailingResponseDto
import uk.co.valroro.disciple.core.service.account.dto.PasswordResetParamDto
import uk.co.valroro.disciple.core.service.account.dto.RegisterParamDto
import uk.co.valroro.disciple.core.service.account.dto.RegisterResponseDto
import uk.co.valroro.disciple.core.service.account.dto.UpdateAccountRequestDto

import vf.e0_2

import vg.a_2

/**
 * Most calls wrap their result with BasicError as the first type argument of d_2.
 * getDigestEmailStatus, setDigestEmailStatus, getMailingList and getAccount return u_2 directly,
 * without that pairing.
 */
interface AccountService {

    fun magicLinkRequestCode(@a_2 params: EmailParamDto): o_2<d_2<BasicError, String>>

    fun magicLinkLogin(params: MagicLinkParamDto): o_2<d_2<BasicError, e_2>>

    fun login(params: LoginParamDto): o_2<d_2<BasicError, e_2>>

    /**
     * The token to end is passed in explicitly.
     */
    fun logout(token: String): o_2<d_2<BasicError, String>>

    fun register(params: RegisterParamDto): o_2<d_2<BasicError, RegisterResponseDto>>

    /**
     * The values go as a raw JsonObject, so their keys and types are not checked at compile time.
     */
    fun updateCustomUserValues(values: JsonObject): o_2<d_2<BasicError, e0_2>>

    fun requestPasswordReset(params: PasswordResetParamDto): o_2<d_2<BasicError, String>>

    fun getDigestEmailStatus(): u_2<MarketingPreferences>

    /**
     * The map goes from preference key to on or off state. The result is the MarketingPreferences
     * returned after the update.
     */
    fun setDigestEmailStatus(values: Map<String, Boolean>): u_2<MarketingPreferences>

    fun getMailingList(): u_2<MailingResponseDto>

    fun updateUserAccount(account: UpdateAccountRequestDto): o_2<d_2<BasicError, AccountResponseDto>>

    fun getAccount(): u_2<AccountResponseDto>

    fun getCustomUserFields(): o_2<d_2<BasicError, CustomUserFieldsDto>>

    fun referralInviteLink(): o_2<d_2<BasicError, AccountInviteLinkDto>>

    fun getBadges(userId: String): o_2<d_2<BasicError, BadgesResponse>>

    /**
     * The response is typed as the same DTO that is sent.
     */
    fun reportLegalDocuments(params: LegalDocumentUpdateParamDto): o_2<d_2<BasicError, LegalDocumentUpdateParamDto>>

    fun createAvatarRequest(imageObject: CreateAvatarRequestDto): o_2<d_2<BasicError, CreateAvatarResponseDto>>

    fun deleteAccount(): o_2<d_2<BasicError, e0_2>>

    fun unsubscribeFromTopic(topic: String): b_2
}
