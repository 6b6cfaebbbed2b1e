/*
 * Base for dialog fragments that show a layout chosen by a subclass and report one result of type
 * T. onCreateDialog inflates the layout, tints a rounded background on the dialog_root view if
 * there is one, and wraps the content in a plain Dialog without a title, where the back button
 * dismisses. It then calls onViewCreated by hand so that subclasses can bind their views.
 * Subclasses hand a value to the optional callback through notifyResult.
 */
package app.fragment;

import app.callback.Callback;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import theme.ThemeColors;

import uk.co.valroro.lippert.R;
import uk.co.valroro.theme.widget.layout.DLinearLayout;

public abstract class BaseDialogFragment<T> extends DialogFragment {

    public View contentView;

    public Callback<T> callback;

    public abstract int getLayoutResId();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root-level layout attributes are not
        // applied.
        this.contentView = this
                .getLayoutInflater()
                .inflate(getLayoutResId(), null);

        DLinearLayout root = this
                .contentView
                .findViewById(R.id.dialog_root);

        if (root != null) {
            Resources res = this.getResources();

            Drawable background = ResourcesCompat.getDrawable(
                    res,
                    R.drawable.overlay_round_corners,
                    null
            );

            // mutate gives this drawable its own state, so the tint does not spread to other users
            // of the same drawable resource.
            background = background.mutate();

            // The tint is the theme colour named post_background for the host activity;
            // requireActivity throws if the fragment is not attached.
            DrawableCompat.setTint(background, ThemeColors.Companion.of(this.requireActivity()).getColor("post_background"));

            root.setBackground(background);
        }

        Dialog dialog = new Dialog(this.getActivity()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(this.contentView);
        // The content is the dialog's, not the fragment's view, so the fragment's onViewCreated is
        // not called for it: the subclasses bind their buttons there.
        onViewCreated(this.contentView, savedInstanceState);

        return dialog;
    }

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * With no callback set, the result is dropped without notice.
     */
    public void notifyResult(T result) {
        if (this.callback != null) {
            this.callback.call(result);
        }
    }

    /**
     * The fragment is added under an empty tag, and commit only schedules the transaction, so the
     * dialog appears once it runs.
     */
    public void show(FragmentActivity manager) {
        manager.getSupportFragmentManager()
                .beginTransaction()
                .add(this, "")
                .commit();
    }
}
