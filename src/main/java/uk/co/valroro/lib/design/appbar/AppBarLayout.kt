/*
 * Shows a Material app bar whose own toolbar layout is inflated after XML inflation, and puts
 * either a text title or a logo in it. The constructor reads the attributes into titleMode,
 * navIconMode and title. onFinishInflate then inflates app_bar_layout, finds the toolbar, title
 * text and logo views, and applies the nav icon, theme colours and title mode. The lateinit views
 * exist only after onFinishInflate, so updateNavIcon, applyColors, showTitleText, showTitle,
 * showLogoIfAny and setNavIconMode need it to have run first. Each display path makes one of logo
 * and title text VISIBLE and the other GONE.
 */
package uk.co.valroro.lib.design.appbar

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.ui.ThemeColor
import uk.co.valroro.lib.design.R
import up.LogoResolver

class AppBarLayout(context: Context, attributeSet: AttributeSet?) : com.google.android.material.appbar.AppBarLayout(context, attributeSet) {

    /**
     * readAttributes always replaces this value during construction, and it picks NONE rather than
     * BACK when the attribute is missing.
     */
    private var navIconMode : NavIconMode = NavIconMode.BACK
    private var titleMode: TitleMode = TitleMode.PLAIN_TEXT
    private lateinit var logoImage: ImageView
    private lateinit var toolBarText: TextView
    lateinit var toolBar: Toolbar
        private set
    /**
     * Set from XML in readAttributes or by showTitle. The LOGO mode and showLogoIfAny show this
     * text when no logo drawable resolves.
     */
    var title: CharSequence? = null
        private set

    init {
        readAttributes(attributeSet)
    }

    enum class TitleMode {
        PLAIN_TEXT, LOGO
    }

    enum class NavIconMode {
        NONE, BACK, CLOSE
    }

    /**
     * Receives only non-null drawables, and hides the text title so that the logo alone shows.
     */
    private fun setupLogo(logoDrawable: Drawable) {
        logoImage.visibility = View.VISIBLE
        toolBarText.visibility = View.GONE
        logoImage.setImageDrawable(logoDrawable)
    }

    // A custom logo is used unless it is a GradientDrawable; otherwise the launcher icon is used
    fun loadLogo(context: Context): Drawable? {
        // Both ids treat 0 as absent, and getIdentifier returns 0 when the app's package has no
        // ic_launcher drawable.
        val customLogoId = LogoResolver.resolveLogoId(context)
        val useDefaultLogo = context.resources.getIdentifier("ic_launcher", "drawable", context.packageName)
        if (customLogoId != 0) {
            val logoDrawable = ContextCompat.getDrawable(context, customLogoId)
            // A null result from getDrawable is returned as it is, without falling back to the
            // launcher icon.
            if (logoDrawable !is GradientDrawable) return logoDrawable
        }
        if (useDefaultLogo != 0) {
            return ContextCompat.getDrawable(context, useDefaultLogo)
        }
        // Null tells callers to show the text title instead.
        return null
    }

    fun readAttributes(attrs: AttributeSet?) {
        val context = context
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AppBarLayout, 0, 0)
        // Enum attributes are read as ordinals, so the XML values must follow the declaration
        // order of TitleMode; -1 marks the attribute as absent.
        val titleModeIndex = typedArray.getInt(R.styleable.AppBarLayout_titleMode, -1)
        titleMode = if (titleModeIndex >= 0) {
            TitleMode.values()[titleModeIndex]
        } else {
            TitleMode.PLAIN_TEXT
        }
        val navIconModeIndex = typedArray.getInt(R.styleable.AppBarLayout_navIconMode, -1)
        navIconMode = if (navIconModeIndex >= 0) {
            NavIconMode.values()[navIconModeIndex]
        } else {
            NavIconMode.NONE
        }
        // A string resource id is resolved through the context. A literal string gives resId -1
        // and is read directly, and a missing attribute yields null.
        title = typedArray.getResourceId(R.styleable.AppBarLayout_title, -1).let { resId ->
            if (resId == -1) typedArray.getString(R.styleable.AppBarLayout_title) else context.getString(resId)
        }
        // The TypedArray must be recycled only after every value has been read from it.
        typedArray.recycle()
    }

    fun applyColors() {
        toolBarText.setTextColor(ThemeColor.TOP_BAR_TEXT.colorInt(context))
        // Replaces any background set in XML with a flat theme colour.
        setBackground(ColorDrawable(ThemeColor.TOP_BAR_BACKGROUND.colorInt(context)))
    }

    fun updateNavIcon() {
        // 0 stands for no icon, which makes tailIcon null and clears the toolbar's navigation
        // icon.
        val resourceId = when (navIconMode) {
            NavIconMode.NONE -> 0
            NavIconMode.BACK -> R.drawable.ic_back
            NavIconMode.CLOSE -> R.drawable.ic_close
        }

        val tailIcon = if (resourceId != 0) {
            val context = context
            ContextCompat.getDrawable(context, resourceId)?.also {
                // The icon is tinted with the top bar text colour so that it matches the title.
                DrawableCompat.setTint(it, ThemeColor.TOP_BAR_TEXT.colorInt(context))
            }
        } else null

        toolBar.navigationIcon = tailIcon
    }

    fun showTitleText() {
        logoImage.visibility = View.GONE
        toolBarText.visibility = View.VISIBLE
        toolBarText.text = title
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // This must come after super.onFinishInflate and before the findViewById calls, because
        // the toolbar, title and logo views only exist once this layout is attached as children.
        View.inflate(context, R.layout.app_bar_layout, this)
        toolBar = this.findViewById<Toolbar>(R.id.toolbar)
        toolBarText = findViewById<TextView>(R.id.toolbarTitle)
        logoImage = findViewById<ImageView>(R.id.logoImage)
        updateNavIcon()
        applyColors()
        // LOGO mode falls back to the text title when, for example, there is neither a usable
        // custom logo nor an ic_launcher drawable.
        when (titleMode) {
            TitleMode.PLAIN_TEXT -> showTitleText()
            TitleMode.LOGO -> {
                val logo = loadLogo(context)
                if (logo == null) {
                    showTitleText()
                } else {
                    setupLogo(logo)
                }
            }
        }
    }

    fun showTitle(title: CharSequence?) {
        // This also hides a logo that is showing, whatever titleMode was.
        this.title = title
        showTitleText()
    }

    /** The community's logo where there is one, else the title. */
    fun showLogoIfAny() {
        loadLogo(context)?.let(::setupLogo) ?: showTitleText()
    }

    /**
     * The change takes effect at once because the navigation icon is rebuilt.
     */
    fun setNavIconMode(navIconMode: NavIconMode) {
        this.navIconMode = navIconMode
        updateNavIcon()
    }
}
