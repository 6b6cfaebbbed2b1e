/*
 * Mirrors the app's view ids (R.id) as static int fields, so views are looked up through ViewIds.
 * An id is not tied to one view: every layout that declares the same id shares its field. A lookup
 * by an id that the inflated layout does not declare finds nothing, and findViewById then returns
 * null. Each field is named exactly as its resource id, so renaming an id in a layout means
 * renaming the field here.
 */
package app.paywall;

import uk.co.valroro.lippert.R;

/**
 * The views that the code looks up through ViewIds (one class under the several package names
 * that the files import it by).
 */
public final class ViewIds {
    public static final int appBar = R.id.appBar;

    public static final int deleteAccount = R.id.deleteAccount;

    public static final int errorState = R.id.errorState;

    public static final int errorText = R.id.errorText;

    public static final int headerDescription = R.id.headerDescription;

    public static final int headerTitle = R.id.headerTitle;

    public static final int logOut = R.id.logOut;

    /**
     * progressBar and progress_bar are two separate ids. The field used must match the spelling
     * the layout declares, or the lookup returns null.
     */
    public static final int progressBar = R.id.progressBar;

    public static final int refresh = R.id.refresh;
    /**
     * badge follows refresh with no blank line, but it is an independent id like every other
     * field.
     */
    public static final int badge = R.id.badge;

    public static final int messageContainer = R.id.messageContainer;

    public static final int noResults = R.id.noResults;

    public static final int loadingText = R.id.loadingText;

    public static final int remove_icon = R.id.remove_icon;

    public static final int bar = R.id.bar;

    public static final int btn_unfollow = R.id.btn_unfollow;

    /**
     * These three fields read R.id under exactly these names, so they must change together with
     * the layouts that declare them.
     */
    public static final int hashtag_follwoing_tag = R.id.hashtag_follwoing_tag;

    public static final int hashtag_follwoing_count = R.id.hashtag_follwoing_count;

    public static final int hashtag_follwoing_image = R.id.hashtag_follwoing_image;

    public static final int optionTitle = R.id.optionTitle;

    public static final int switchBox = R.id.switchBox;

    public static final int commentImage = R.id.commentImage;

    public static final int close = R.id.close;

    /**
     * buyButton and buySingleTier are different ids, as are singleTier and singleTierView. A
     * layout must declare the one the code looks up.
     */
    public static final int buyButton = R.id.buyButton;

    public static final int buySingleTier = R.id.buySingleTier;

    public static final int description = R.id.description;

    /**
     * emptyText, empty_text and empty_label are three different ids, just as title and plan_title
     * are.
     */
    public static final int emptyText = R.id.emptyText;

    public static final int icon = R.id.icon;

    public static final int manageButton = R.id.manageButton;

    public static final int planCard = R.id.planCard;

    public static final int plan_checkbox = R.id.plan_checkbox;

    public static final int plan_subtitle = R.id.plan_subtitle;

    public static final int plan_title = R.id.plan_title;

    public static final int price = R.id.price;

    /**
     * This id is distinct from progressBar above and from dots_progress.
     */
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

    /**
     * text and text_unread are separate ids, as are image and image_holder.
     */
    public static final int text = R.id.text;

    public static final int text_unread = R.id.text_unread;

    public static final int image_holder = R.id.image_holder;

    public static final int image = R.id.image;

    public static final int time = R.id.time;

    public static final int agree_button = R.id.agree_button;

    public static final int header_text = R.id.header_text;

    public static final int web_container = R.id.web_container;

    public static final int web_view = R.id.web_view;

    public static final int button_text = R.id.button_text;

    /**
     * The comment, like and share ids each come as a button and an icon, with count and indicator
     * ids alongside. Each field is its own id, so each needs its own lookup.
     */
    public static final int commentButton = R.id.commentButton;

    public static final int shareButton = R.id.shareButton;

    public static final int likeButton = R.id.likeButton;

    public static final int commentIcon = R.id.commentIcon;

    public static final int commentCount = R.id.commentCount;

    public static final int likeIcon = R.id.likeIcon;

    public static final int likeCount = R.id.likeCount;

    public static final int likeIndicator = R.id.likeIndicator;

    public static final int shareIcon = R.id.shareIcon;

    public static final int shareIndicator = R.id.shareIndicator;

    public static final int post_dropdown_icon = R.id.post_dropdown_icon;

    public static final int dots_progress = R.id.dots_progress;

    public static final int linkImage = R.id.linkImage;

    public static final int linkTitle = R.id.linkTitle;

    public static final int linkHost = R.id.linkHost;

    public static final int userName = R.id.userName;

    public static final int avatar = R.id.avatar;
    public static final int title_layout = R.id.title_layout;
    public static final int email_three_dots = R.id.email_three_dots;
    public static final int btn_opt_out = R.id.btn_opt_out;
    public static final int btn_dismiss = R.id.btn_dismiss;
    public static final int email_title = R.id.email_title;
    public static final int email_description = R.id.email_description;
    public static final int buttons_layout = R.id.buttons_layout;
    /**
     * view_previous_comments_button and view_previous_comments_button_progress are two separate
     * ids, so each is looked up on its own.
     */
    public static final int view_previous_comments_button = R.id.view_previous_comments_button;
    public static final int view_previous_comments_button_progress = R.id.view_previous_comments_button_progress;
    public static final int album_title = R.id.album_title;
    public static final int album_cover = R.id.album_cover;
    public static final int album_artist = R.id.album_artist;
    public static final int album_description = R.id.album_description;
    public static final int album_songs = R.id.album_songs;
    public static final int album_minutes = R.id.album_minutes;
    /**
     * coordinator_layout and collapsing_toolbar resolve to the R.id values of the same names. A
     * layout without them yields null on lookup.
     */
    public static final int coordinator_layout = R.id.coordinator_layout;
    public static final int collapsing_toolbar = R.id.collapsing_toolbar;
    public static final int empty_label = R.id.empty_label;
    public static final int secondary_image = R.id.secondary_image;
    public static final int folder_title = R.id.folder_title;
    public static final int folder_description = R.id.folder_description;
    public static final int contentLayout = R.id.contentLayout;
}
