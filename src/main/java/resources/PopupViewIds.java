package resources;

import uk.co.valroro.lippert.R;

/**
 * The views of the list popup's layouts.
 */
public final class PopupViewIds {
    public static final int list = R.id.popup_list;

    public static final int label = R.id.popup_label;
}
