package app.paywall;

import uk.co.valroro.lippert.R;

/**
 * The views of the paywall, its plan lists and cards, and the purchase progress dialog.
 */
public final class ViewIds {
    public static final int appBar = R.id.appBar;

    public static final int deleteAccount = R.id.deleteAccount;

    public static final int errorState = R.id.errorState;

    public static final int errorText = R.id.errorText;

    public static final int headerDescription = R.id.headerDescription;

    public static final int headerTitle = R.id.headerTitle;

    public static final int logOut = R.id.logOut;

    public static final int progressBar = R.id.progressBar;

    public static final int refresh = R.id.refresh;
    public static final int badge = R.id.badge;

    public static final int buyButton = R.id.buyButton;

    public static final int buySingleTier = R.id.buySingleTier;

    public static final int description = R.id.description;

    public static final int emptyText = R.id.emptyText;

    public static final int icon = R.id.icon;

    public static final int manageButton = R.id.manageButton;

    public static final int planCard = R.id.planCard;

    public static final int plan_checkbox = R.id.plan_checkbox;

    public static final int plan_subtitle = R.id.plan_subtitle;

    public static final int plan_title = R.id.plan_title;

    public static final int price = R.id.price;

    public static final int progress_bar = R.id.progress_bar;

    public static final int secondaryButton = R.id.secondaryButton;

    public static final int singleTier = R.id.singleTier;

    public static final int singleTierView = R.id.singleTierView;

    public static final int status = R.id.status;

    public static final int subtitle = R.id.subtitle;

    public static final int tintedCard = R.id.tintedCard;

    public static final int title = R.id.title;

    public static final int wall_container = R.id.wall_container;

    public static final int empty_layout = R.id.empty_layout;

    public static final int empty_text = R.id.empty_text;

    public static final int dot = R.id.dot;

    public static final int text = R.id.text;

    public static final int text_unread = R.id.text_unread;

    public static final int image_holder = R.id.image_holder;

    public static final int image = R.id.image;

    public static final int time = R.id.time;
}
