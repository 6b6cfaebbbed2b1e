package domain

import paywall.Paywall

/**
 * Whether buying [plan] while [current] is held is a change within the same community plan (such as
 * to another billing period), which the store makes as a replacement.
 */
fun matches(current: Paywall.PaywallPlan, plan: Paywall.PaywallPlan): Boolean = current.group == plan.group
