package res;

import uk.co.valroro.lippert.R;

/**
 * The drawables that the paywall's views set in code.
 */
public final class Drawables {
    public static final int checkedIcon = R.drawable.ic_tier_checked;
}
