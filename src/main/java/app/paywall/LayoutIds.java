package app.paywall;

import uk.co.valroro.lippert.R;

/**
 * The layouts of the paywall, its plans and the purchase progress dialog.
 */
public final class LayoutIds {
    public static final int dialog_purchase_progress = R.layout.dialog_purchase_progress;

    public static final int fragmentPaywall = R.layout.fragment_paywall;

    public static final int item_plan = R.layout.item_plan;

    public static final int planItem = R.layout.item_plan_card;
}
