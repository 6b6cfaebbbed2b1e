/*
 * A compound layout that inflates a web view, a progress bar inside its own wrapper, an error text
 * and a full-screen holder into itself, then colors the web view and error text by one of three
 * schemes. Views are bound in onFinishInflate when built from XML, or through create when built in
 * code. A scheme given as an XML attribute is read in the constructor and applied once the views
 * exist. Callers then switch loading, progress and full-screen content.
 */
package uk.co.valroro.feature.webview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.ui.ThemeColor
import app.webview.R

class AppWebView : ConstraintLayout {
    lateinit var fullScreenParent: ViewGroup
    lateinit var webView: WebView
    private lateinit var progressBarParent: ViewGroup
    private lateinit var progressBar: ProgressBar
    lateinit var errorText: TextView

    /**
     * Starts as NONE; readAttributes may overwrite it before the views exist, and setColorScheme
     * changes it later.
     */
    private var colorScheme = ColorScheme.NONE

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
    }

    /**
     * A null argument maps to NONE, and a scheme equal to the current one does nothing. The views
     * must already be bound, because applyColorScheme touches errorText and webView.
     */
    fun setColorScheme(colorScheme: ColorScheme?) {
        val scheme = colorScheme ?: ColorScheme.NONE
        if (this.colorScheme != scheme) {
            this.colorScheme = scheme
            applyColorScheme()
        }
    }

    /**
     * Switches the wrapper and the bar together: true shows both, and false sets both to GONE so
     * they take no layout space.
     */
    fun setLoading(isLoading: Boolean) {
        progressBarParent.visibility = if (isLoading) View.VISIBLE else View.GONE
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }

    /**
     * The view is added on top of any views fullScreenParent already holds; hideFullScreen removes
     * them all at once.
     */
    fun showFullScreen(view: View) {
        fullScreenParent.visibility = View.VISIBLE
        fullScreenParent.addView(view)
    }

    fun hideFullScreen() {
        fullScreenParent.visibility = View.GONE
        fullScreenParent.removeAllViews()
    }

    /**
     * Runs when the view is inflated from XML; views built in code get their setup from create.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }

    private fun initView() {
        bindViews()
        applyColorScheme()
    }

    private fun bindViews() {
        // Inflates with this layout as the parent, so the findViewById calls below resolve against
        // the children just added.
        View.inflate(context, R.layout.view_app_web_view, this)
        fullScreenParent = findViewById(R.id.full_screen_parent)
        webView = findViewById(R.id.webView)
        progressBarParent = findViewById(R.id.webview_progress)
        progressBar = findViewById(R.id.progressBar)
        errorText = findViewById(R.id.errorText)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.AppWebView, 0, 0)
        // A missing attribute falls back to NONE's ordinal, and the int is then used as an index
        // into values(), so the XML enum values must follow the order NONE, WALL, POST.
        val colorScheme = typedArray.getInt(
            R.styleable.AppWebView_colorScheme,
            ColorScheme.NONE.ordinal
        )
        // Views are not inflated yet, so the scheme is only stored here
        this.colorScheme = ColorScheme.values()[colorScheme]
        typedArray.recycle()
    }

    private fun applyColorScheme() {
        // WALL and POST take both background and text color from ThemeColor, while NONE gives no
        // background and black text.
        val (bgColor, textColor) = when (colorScheme) {
            ColorScheme.WALL ->
                Pair(
                    ThemeColor.WALL_BACKGROUND.colorInt(context),
                    ThemeColor.WALL_TEXT.colorInt(context),
                )
            ColorScheme.POST ->
                Pair(
                    ThemeColor.POST_BACKGROUND.colorInt(context),
                    ThemeColor.POST_TEXT.colorInt(context),
                )
            else -> Pair(
                null,
                ContextCompat.getColor(context, android.R.color.black)
            )
        }
        errorText.setTextColor(textColor)
        if (bgColor != null) {
            errorText.setBackgroundColor(bgColor)
            webView.setBackgroundColor(bgColor)
        } else {
            // Clearing the drawable removes a color left by an earlier scheme, for example when
            // switching from WALL back to NONE.
            errorText.background = null
            webView.background = null
        }
    }

    /**
     * The declaration order matters, because ordinals are matched against the colorScheme XML
     * attribute.
     */
    enum class ColorScheme {
        NONE,
        WALL,
        POST
    }

    companion object {
        /**
         * onFinishInflate is not called for a view built in code, so initView runs here; the
         * scheme stays NONE because no attributes are read.
         */
        fun create(context: Context): AppWebView = AppWebView(context).apply {
            initView()
        }
    }
}
