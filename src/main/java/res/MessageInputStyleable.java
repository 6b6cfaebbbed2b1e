package res;

import uk.co.valroro.lippert.R;

/**
 * The attributes of the app's own views, in their declared order.
 */
public final class MessageInputStyleable {
    /** shimmerColor1, shimmerColor2, shimmerShape */
    public static final int[] ShimmerView = R.styleable.ShimmerView;
}
