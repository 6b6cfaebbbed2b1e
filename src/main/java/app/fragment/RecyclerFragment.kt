/*
 * Base for list screens: it inflates a subclass layout, finds the recycler view and swipe-refresh
 * layout in it, and wires paging and pull-to-refresh. A swipe down or a bus refresh event calls
 * reloadContent, while scrolling to the end calls onLoadMore. setRefreshing keeps the spinner, the
 * recycler's touch interception and the interceptTouch flag in step, and the scroll listener
 * ignores scrolls while that flag is set.
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import actionbar.ActionBarConfig
import app.recycler.RecyclerListener
import java.util.UUID
import uk.co.valroro.lippert.R
import uk.co.valroro.view.DiscipleRecyclerView

open class RecyclerFragment : BaseFragment() {

    private var container: ViewGroup? = null
    protected var recyclerView: DiscipleRecyclerView? = null
        private set
    protected var refreshLayout: SwipeRefreshLayout? = null
        private set
    /**
     * While true the scroll listener returns at once, so no further page is requested during a
     * reload.
     */
    protected var interceptTouch: Boolean = false
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * A new random id on each onCreate; reading it before onCreate throws, as it is lateinit.
     */
    lateinit var eventsSessionId: String

    @LayoutRes
    open fun getLayoutResId(): Int {
        return 0
    }

    protected open fun createRefreshListener(): RecyclerListener? {
        return null
    }

    protected open fun reloadContent() {
    }

    override fun onResume() {
        super.onResume()
        recyclerView?.resume()
    }

    override fun onPause() {
        super.onPause()
        recyclerView?.pause()
    }

    fun resetToTop() {
        // Called from BaseFragment on a bus refresh event.
        recyclerView?.layoutManager?.scrollToPosition(0)
        setRefreshing(true)
        reloadContent()
    }

    open fun setRefreshing(state: Boolean) {
        recyclerView?.setInterceptTouchEvent(state)
        refreshLayout?.let {
            it.isRefreshing = state
        }
        interceptTouch = state
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventsSessionId = UUID.randomUUID().toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout from getLayoutResId must hold the recycler_view, swipe_refresh and container
        // ids; any that are missing leave the matching field null.
        val view = inflater.inflate(getLayoutResId(), container, false)

        val layoutManager = this.createLayoutManager()
        this.recyclerView = (view.findViewById<View>(R.id.recycler_view) as DiscipleRecyclerView?)?.apply {
            this.setLayoutManager(layoutManager)
            if (this@RecyclerFragment.supportsScrollLoading()) {
                scrollListener = createScrollListener(layoutManager)
                addOnScrollListener((scrollListener)!!)
            }
        }

        this.container = view.findViewById(R.id.container)
        refreshLayout = view.findViewById(R.id.swipe_refresh)
        // Bound here because refreshLayout is only known after inflation.
        bindRefreshListener()

        createRefreshListener()?.let { listener ->
            this.recyclerView?.setListener(listener)
        }

        return view
    }

    override fun onDestroyView() {
        // Removes the listener and adapter, then drops the view references before super, so
        // nothing here still points into the destroyed view tree.
        recyclerView?.let {
            scrollListener?.let { listener -> it.removeOnScrollListener(listener) }
            it.adapter = null
        }

        refreshLayout = null
        scrollListener = null
        recyclerView = null

        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun createScreenConfig(): ActionBarConfig? {
        return ActionBarConfig.create(false)
    }

    protected open fun onLoadMore() {}

    protected fun onScrolledUp() {}

    fun supportsScrollLoading(): Boolean {
        return true
    }

    open fun createLayoutManager(): LinearLayoutManager {
        // The column count comes from the wall_grid_columns integer resource; GridLayoutManager is
        // a LinearLayoutManager, which the scroll listener needs.
        return GridLayoutManager(activity, resources.getInteger(R.integer.wall_grid_columns))
    }

    fun createScrollListener(layoutManager: LinearLayoutManager): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (interceptTouch) {
                    return
                }
                val pos = layoutManager.findFirstVisibleItemPosition()
                val numItems = layoutManager.itemCount

                // For example, first visible 10 with 6 children on screen and 16 items gives 16 >=
                // 16, so onLoadMore runs; with 20 items onScrolledUp runs instead. This is checked
                // on every scroll step, so onLoadMore can run again and again while the end stays
                // in view.
                if (pos + layoutManager.childCount >= numItems) {
                    onLoadMore()
                } else {
                    onScrolledUp()
                }
            }
        }
    }

    protected fun bindRefreshListener() {
        refreshLayout?.setOnRefreshListener {
            reloadContent()
        }
    }

    /** Loads the list again; the swipe's refresh does the same. */
    open fun refresh() = reloadContent()

    fun showLoading(show: Boolean) = setRefreshing(show)
}
