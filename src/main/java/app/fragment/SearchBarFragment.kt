/*
 * Styles the activity's SearchView when this fragment builds its view and forwards the search
 * events to overridable hooks. onCreateView blanks the action bar title and subtitle, and tints
 * the close icon, text, hint, background and cursor with the theme's top_bar_text colour. It also
 * makes the search plate transparent and either drops or realigns the magnifier icon. Query
 * changes go to onQueryChanged, while submits and suggestion clicks go to hooks that return false
 * by default; cursor tinting reaches TextView internals by reflection.
 */
package app.fragment

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import app.widget.ImageHelper
import app.platform.OpacityColors
import theme.ThemeColors
import actionbar.ActionBarConfig
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import uk.co.valroro.lippert.R

abstract class SearchBarFragment : RecyclerFragment() {
    /**
     * Set only in onCreateView from the activity's view hierarchy; null when the activity has no
     * view with that id.
     */
    var searchView: SearchView? = null
        private set
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * false clears the magnifier drawable; true keeps it and zeroes the left margins of the icon
     * and the edit frame.
     */
    open fun isSearchIconInline(): Boolean {
        return false
    }

    abstract fun getSearchQueryHintStringId(): Int
    abstract fun onQueryChanged(query: String?)

    /**
     * Its result is returned from onQueryTextSubmit; false lets SearchView do its default submit
     * handling.
     */
    open fun onQuerySubmitted(query: String?): Boolean {
        return false
    }

    /**
     * Returned from the suggestion listener's onSuggestionClick; false leaves the click to
     * SearchView's default handling.
     */
    open fun onSuggestionClick(position: Int): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun getSpanCount(): Int {
        return 8
    }

    override fun createScreenConfig(): ActionBarConfig? {
        return ActionBarConfig.Empty
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        searchView = activity?.findViewById(R.id.search_view)
        // The cast throws when the activity is null or not an AppCompatActivity, so this fragment
        // needs one.
        val appCompatActivity = activity as AppCompatActivity
        val actionBar = appCompatActivity.supportActionBar;
        actionBar?.setTitle("");
        actionBar?.setSubtitle("");

        searchView?.let {
            val magIcon = it.findViewById<ImageView>(R.id.search_mag_icon)
            val searchEditText = findSearchAutoComplete(it)
            val editFrame = it.findViewById<LinearLayout>(R.id.search_edit_frame)
            val searchPlate = it.findViewById<View>(R.id.search_plate)
            val closeIcon = it.findViewById<ImageView>(R.id.search_close_btn)

            closeIcon?.setPadding(0, 0, 0, 0)
            // The cast throws if the close button is missing or its layout params are not
            // LinearLayout ones.
            val attr = closeIcon?.layoutParams as LinearLayout.LayoutParams
            attr.run {
                leftMargin = resources.getDimension(R.dimen.post_side_padding).toInt()
                rightMargin = 0
            }

            // The drawable is wrapped and mutated before tinting so the tint stays on this copy
            // instead of the shared resource state.
            ResourcesCompat.getDrawable(resources, R.drawable.ic_close, null)?.let { drawable ->
                val wrapped = DrawableCompat.wrap(drawable)
                DrawableCompat.setTint(wrapped.mutate(), ThemeColors.of(this@SearchBarFragment).color("top_bar_text"))
                ImageHelper.setDrawable(closeIcon, wrapped)
            }

            // Text, background, hint and cursor all derive from the same top_bar_text theme
            // colour; the hint text comes from the subclass's string id.
            searchEditText?.run {
                tintCursorDrawable(this, ThemeColors.of(this@SearchBarFragment).color("top_bar_text"))
                setBackgroundColor(ThemeColors.withAlpha(ThemeColors.of(this@SearchBarFragment).color("top_bar_text"), 0.2f))
                setTextColor(ThemeColors.of(this@SearchBarFragment).color("top_bar_text"))
                setHintTextColor(
                    OpacityColors.applyOpacity(
                        resources,
                        ThemeColors.of(this@SearchBarFragment).color("top_bar_text"),
                        R.integer.ref_actionbar_search_hint_text_opacity_percent
                    )
                )
                setTextColor(ThemeColors.of(this@SearchBarFragment).color("top_bar_text"))
                setHint(context.getString(getSearchQueryHintStringId()))
            }
            searchPlate?.run {
                setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.fixed_color_transparent))
            }

            if (!isSearchIconInline()) {
                magIcon?.run {
                    ImageHelper.setDrawable(this, null as Drawable?)
                }
            } else {
                (magIcon?.layoutParams as LinearLayout.LayoutParams).leftMargin = 0
                (editFrame?.layoutParams as LinearLayout.LayoutParams).leftMargin = 0
            }
            it.run {
                // Keeps the query field expanded instead of collapsing it to an icon.
                setIconifiedByDefault(false)
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(s: String): Boolean {
                        return onQuerySubmitted(s);
                    }

                    // Every change, even to an empty string, reaches onQueryChanged, and true
                    // tells SearchView the change was handled.
                    override fun onQueryTextChange(s: String): Boolean {
                        onQueryChanged(s);
                        return true;
                    }
                })
                setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int): Boolean {
                        return false
                    }

                    override fun onSuggestionClick(position: Int): Boolean {
                        return this@SearchBarFragment.onSuggestionClick(position)
                    }
                })
                // Lifts SearchView's default width cap so it can take all the space the toolbar
                // offers.
                maxWidth = Int.MAX_VALUE
            }
        }

        return view
    }

    /**
     * Returns null when the id is missing; a view of another type under that id makes the cast
     * throw.
     */
    fun findSearchAutoComplete(searchView: View): SearchView.SearchAutoComplete? {
        return searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete?
    }

    // Tints the cursor through TextView's private fields; any reflection failure is ignored.
    @SuppressLint("PrivateApi")
    fun tintCursorDrawable(editText: EditText, tintColor: Int) {
        runCatching {
            // The cursor's drawable resource id is read first so fresh copies of that drawable can
            // be tinted.
            val fCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            fCursorDrawableRes.isAccessible = true
            val mCursorDrawableRes = fCursorDrawableRes.getInt(editText)
            val fEditor = TextView::class.java.getDeclaredField("mEditor")
            fEditor.isAccessible = true
            val editor = fEditor.get(editText)
            // The cursor drawables are held on TextView's Editor object, not on the TextView
            // itself.
            val fCursorDrawable = editor.javaClass.getDeclaredField("mCursorDrawable")
            fCursorDrawable.isAccessible = true
            val mCursorDrawable = arrayOf(
                ResourcesCompat.getDrawable(editText.context.resources, mCursorDrawableRes, null),
                ResourcesCompat.getDrawable(editText.context.resources, mCursorDrawableRes, null)
            )
            // SRC_IN keeps each drawable's shape and paints it entirely in tintColor.
            val filter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            mCursorDrawable[0]?.colorFilter = filter
            mCursorDrawable[1]?.colorFilter = filter
            mCursorDrawable[0] = ResourcesCompat.getDrawable(editText.context.resources, mCursorDrawableRes, null)
            mCursorDrawable[1] = ResourcesCompat.getDrawable(editText.context.resources, mCursorDrawableRes, null)
            mCursorDrawable[0]?.colorFilter = filter
            mCursorDrawable[1]?.colorFilter = filter
            // The two-element array replaces the editor's cursor drawables.
            fCursorDrawable.set(editor, mCursorDrawable)
        }
    }
}
