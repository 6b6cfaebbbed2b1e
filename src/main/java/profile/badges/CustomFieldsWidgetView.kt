/*
 * Shows a profile's fields as a vertical list of rows, rebuilt from scratch whenever the bound
 * model's list changes. Each row has an optional tinted icon and "label: value" text. A tap hands
 * the field back to whichever model is bound at that moment.
 */
package profile.badges

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import images.IconLoader
import theme.ThemeColors

/** A profile's fields: each shown field's label and the member's value, which a tap opens. */
class CustomFieldsWidgetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), Bindable<CustomFieldsWidgetViewModel> {
    override var vm: CustomFieldsWidgetViewModel? = null
    private val fieldsObserver = Observer<List<CustomFieldsWidgetViewModel.Field>> { show(it) }

    init {
        orientation = VERTICAL
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    override fun bind(owner: LifecycleOwner, vm: CustomFieldsWidgetViewModel) {
        // Removes the observer from any previous model first, so only one list drives the rows.
        unbind()
        this.vm = vm
        vm.fields.observe(owner, fieldsObserver)
    }

    override fun unbind() {
        vm?.fields?.removeObserver(fieldsObserver)
        vm = null
    }

    private fun show(fields: List<CustomFieldsWidgetViewModel.Field>) {
        // Old rows are dropped first, so each change replaces the list rather than adding to it.
        removeAllViews()
        fields.forEach { field ->
            addView(LinearLayout(context).apply {
                // Only fields with an icon address get a 20dp square icon, tinted with the theme's
                // "post_tint" colour.
                field.iconUrl?.let { url ->
                    val size = (20 * resources.displayMetrics.density).toInt()
                    addView(ImageView(context).also { IconLoader.load(url, context, ThemeColors.from(context).color("post_tint"), it) }, LayoutParams(size, size))
                }
                addView(TextView(context).apply { text = "${field.label}: ${field.value}" })
                setOnClickListener { vm?.onValueClicked(field) }
            })
        }
    }
}
