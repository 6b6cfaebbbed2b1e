package app.paywall;

import uk.co.valroro.lippert.R;

/**
 * The layouts of the paywall's plans and of the purchase progress dialog.
 */
public final class LayoutIds {
    public static final int dialog_purchase_progress = R.layout.dialog_purchase_progress;

    public static final int item_plan = R.layout.item_plan;

    public static final int planItem = R.layout.item_plan_card;
}
