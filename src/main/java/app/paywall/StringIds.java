/*
 * Copies string resource ids into static fields, so code reads the paywall, billing-error, plan
 * and purchase-status texts through StringIds. Each value is the R.string id itself, so renaming a
 * resource means changing its field here too.
 */
package app.paywall;

import uk.co.valroro.lippert.R;

/**
 * The texts of the paywall and of the sign-in help.
 */
public final class StringIds {
    public static final int paywall_default_cta = R.string.paywall_default_cta;

    public static final int forgot_password_support_missing = R.string.forgot_password_support_missing;

    public static final int forgot_password_support_email_text = R.string.forgot_password_support_email_text;

    /**
     * The billing-error field names do not always match their resources: BILLING_ERROR_FATAL holds
     * R.string.billing_error, not a resource of its own name.
     */
    public static final int BILLING_ERROR_FATAL = R.string.billing_error;

    public static final int BILLING_UNAVAILABLE = R.string.billing_unavailable;

    public static final int CONNECTION_TIMEOUT = R.string.connection_timeout;

    public static final int DEVELOPER_ERROR = R.string.developer_error;

    public static final int ERROR_WITH_CODE = R.string.error_with_code;

    public static final int ITEM_ALREADY_OWNED = R.string.item_already_owned;

    public static final int ITEM_NOT_OWNED = R.string.item_not_owned;

    public static final int ITEM_UNAVAILABLE = R.string.item_unavailable;

    public static final int USER_CANCELED = R.string.user_canceled;

    /**
     * Camel-case fields map to snake-case resources, for example manageSubscriptionsError to
     * manage_subscriptions_error.
     */
    public static final int manageSubscriptionsError = R.string.manage_subscriptions_error;

    public static final int plan_subtitle_default = R.string.plan_subtitle_default;

    public static final int plan_subtitle_yearly = R.string.plan_subtitle_yearly;

    public static final int plan_title_default = R.string.plan_title_default;

    public static final int plan_title_yearly = R.string.plan_title_yearly;

    /**
     * purchaseErrorMessage, purchaseErrorPositive and purchaseErrorTitle come from
     * purchase_error_message, purchase_error_positive and purchase_error_title.
     */
    public static final int purchaseErrorMessage = R.string.purchase_error_message;

    public static final int purchaseErrorPositive = R.string.purchase_error_positive;

    public static final int purchaseErrorTitle = R.string.purchase_error_title;

    /**
     * The purchase_status fields keep their resource names unchanged.
     */
    public static final int purchase_status_acknowledged = R.string.purchase_status_acknowledged;

    public static final int purchase_status_purchased = R.string.purchase_status_purchased;

    public static final int purchase_status_verified = R.string.purchase_status_verified;
}
