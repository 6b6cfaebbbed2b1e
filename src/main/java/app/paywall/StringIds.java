package app.paywall;

import uk.co.valroro.lippert.R;

/**
 * The texts of the paywall and of the sign-in help.
 */
public final class StringIds {
    public static final int paywall_default_cta = R.string.paywall_default_cta;

    public static final int forgot_password_support_missing = R.string.forgot_password_support_missing;

    public static final int forgot_password_support_email_text = R.string.forgot_password_support_email_text;
}
