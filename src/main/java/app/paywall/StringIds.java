package app.paywall;

import uk.co.valroro.lippert.R;

/**
 * The texts of the paywall.
 */
public final class StringIds {
    public static final int paywall_default_cta = R.string.paywall_default_cta;
}
