/*
 * Maps each MembershipType value to the Android string resource id that holds its display text,
 * with one branch per value and no fallback.
 */
package uk.co.valroro.disciple.core.kernel.model.value

import uk.co.valroro.lippert.R

fun MembershipType.localizedValue(): Int =
    when (this) {
        MembershipType.MANDATORY -> R.string.membership_type_mandatory
        MembershipType.PUBLIC -> R.string.membership_type_public
        MembershipType.PRIVATE -> R.string.membership_type_private
        MembershipType.SECRET -> R.string.membership_type_secret
    }
