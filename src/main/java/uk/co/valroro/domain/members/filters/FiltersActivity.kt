/*
 * Runs the member filters screen: it renders filter options observed from the shared
 * FiltersDataSource, keeps the clear button, apply button and selected count in step with the
 * selection, and reports whether the user applied. The view model loads or refreshes the data
 * source once the observer is in place. Pressing back discards pending changes, while Apply ends
 * with RESULT_OK. FiltersResultContract turns these outcomes into a Result for the caller.
 */
package uk.co.valroro.domain.members.filters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.core.view.forEach
import actionbar.ActionBarConfig
import dagger.hilt.android.AndroidEntryPoint
import filterviews.ClearableFilter
import filterviews.FilterView
import javax.inject.Inject
import memberfilters.FilterOption
import memberfilters.FiltersBaseActivity
import memberfilters.FiltersDataSource
import uk.co.valroro.lippert.R
import widgets.onClick
import widgets.setActive

@AndroidEntryPoint(FiltersBaseActivity::class)
class FiltersActivity : Hilt_FiltersActivity() {
    @Inject
    lateinit var filtersDataSource: FiltersDataSource
    private lateinit var btnClear: TextView
    private lateinit var applyButton: TextView
    private lateinit var selectedCount: TextView
    private val viewModel by viewModels<FiltersActivityVM>()
    private lateinit var filtersView: ViewGroup

    /**
     * Runs as the change callback of every bound filter view, so the button states and the "n
     * selected" text follow each toggle; with 2 selected, the n_selected string is formatted with
     * 2.
     */
    private fun updateViews() {
        btnClear.setActive(filtersDataSource.canClear())
        applyButton.setActive(filtersDataSource.canApply())
        selectedCount.text = getString(R.string.n_selected, filtersDataSource.selectedCount())
    }

    override fun onBackPressed() {
        // Pending selections are dropped before super finishes the activity, so the data source
        // keeps its last applied state.
        filtersDataSource.discardChanges()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val container = findViewById<ViewGroup>(R.id.container)

        // The filters layout is attached into the generic activity_main container, which lets the
        // findViewById calls below resolve its views.
        LayoutInflater.from(this)
            .inflate(R.layout.activity_members_filters, container, true)
        actionBarController().attach(this)
        actionBarController().configure(this, ActionBarConfig.Secondary(this))

        applyButton = findViewById(R.id.apply_button)
        btnClear = findViewById(R.id.btn_clear)
        filtersView = findViewById(R.id.filtersView)
        selectedCount = findViewById(R.id.selectedCount)

        // Each emission re-renders the whole list of filters.
        filtersDataSource.filters().observe(this) {
            renderFilters(it)
        }

        viewModel.refreshFilters()

        btnClear.onClick {
            // The selection is cleared in the data source first; then each direct child of
            // filtersView that implements ClearableFilter resets its own UI.
            filtersDataSource.clearSelection()
            filtersView.forEach {
                (it as? ClearableFilter)?.clear()
            }
        }

        applyButton.setOnClickListener {
            onApplyClicked(it)
        }
    }

    private fun renderFilters(filters: List<FilterOption>) {
        // Old views are removed so that each emission replaces the list instead of appending to
        // it.
        filtersView.removeAllViews()
        filters
            .forEachIndexed { index, filter ->
                if (!filter.title.isNullOrBlank()) {
                    val filterView = FilterView(this)
                    filterView.bind(
                        filter,
                    ) {
                        updateViews()
                    }
                    // index counts positions in the full list, so if the first option has a blank
                    // title, no view is marked first.
                    if (index == 0) {
                        filterView.markFirst()
                    }
                    filtersView.addView(filterView)
                }
            }
    }

    private fun onApplyClicked(view: View) {
        // RESULT_OK is set only here; any other way of leaving returns the default cancelled code.
        setResult(Activity.RESULT_OK)
        finish()
    }

    // Fails when the filters screen is left without applying.
    class FiltersResultContract : ActivityResultContract<Unit, Result<Unit>>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(context, FiltersActivity::class.java)
        }

        override fun parseResult(
            resultCode: Int,
            intent: Intent?
        ): Result<Unit> {
            // Any code other than RESULT_OK, including the cancelled result from a back press,
            // becomes a failure carrying an InterruptedException.
            return if (resultCode == Activity.RESULT_OK) {
                Result.success(Unit)
            } else {
                Result.failure(InterruptedException("Filters page was closed"))
            }
        }
    }
}
