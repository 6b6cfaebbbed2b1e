package views;

import uk.co.valroro.lippert.R;

/**
 * The views that the screens look up by id.
 */
public final class ViewIds {
    public static final int agree_button = R.id.agree_button;

    public static final int header_text = R.id.header_text;

    public static final int web_container = R.id.web_container;

    public static final int web_view = R.id.web_view;
}
