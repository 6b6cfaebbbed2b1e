/*
 * Lets the user pick one of their account groups and returns it to the caller. SelectGroupContract
 * starts this activity with the current group under the "GROUP" extra; onCreate marks that group
 * in the adapter, shows an empty list and loads the account's groups off the main thread. A tap
 * puts the chosen group back under the same key with RESULT_OK and finishes, and parseResult turns
 * that into a Result that fails when no group came back or the screen was left another way. Both
 * exits slide the screen down.
 */
package uk.co.valroro.domain.groupselect

import actionbar.ActionBarConfig
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContract
import androidx.recyclerview.widget.RecyclerView
import groupselection.BaseSelectGroupActivity
import dagger.hilt.android.AndroidEntryPoint
import app.groupselect.GroupSelectAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.lippert.R

@AndroidEntryPoint(BaseSelectGroupActivity::class)
class SelectGroupActivity : Hilt_SelectGroupActivity() {

    override fun onDestroy() {
        // Clearing disposes any pending load, so its callbacks cannot run after the activity is
        // destroyed.
        disposables.clear()
        super.onDestroy()
    }

    private var adapter: GroupSelectAdapter? = null
    private var group: Group? = null
    private val disposables = CompositeDisposable()

    private fun finishWithResult(group: Group) {
        val resultIntent = Intent()
        // Stored under "GROUP", the key parseResult reads back.
        resultIntent.putExtras(Bundle(1).apply {
            putParcelable("GROUP", group)
        })

        setResult(RESULT_OK, resultIntent)
        finish()

        // Uses the same slide-down exit as a back press.
        overridePendingTransition(R.anim.blank, R.anim.slide_out_down)
    }

    private fun loadAccountGroups() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // On error the progress bar is hidden and a dialog offers to load again.
        accountRepository
            .loadUserGroups()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { groups ->
                    progressBar.visibility = View.GONE
                    adapter?.submit(Resource.Success(groups))
                },
                onError = { error ->
                    progressBar.visibility = View.GONE
                    AlertDialog.Builder(this)
                        .setMessage(error.localizedMessage ?: getString(R.string.error_generic))
                        .setPositiveButton(R.string.retry) { _, _ ->
                            progressBar.visibility = View.VISIBLE
                            // Retry starts a new subscription in the same composite; cancel leaves
                            // the list as it was.
                            loadAccountGroups()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            )
            .addTo(disposables)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(R.anim.blank, R.anim.slide_out_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val container = findViewById<FrameLayout>(R.id.container)
        // The selection layout is inflated into the container of the shared activity_main frame
        // and attached at once.
        LayoutInflater.from(this).inflate(R.layout.activity_select_group, container, true)

        // Null when the caller launched without a current group, in which case no group is marked.
        group = intent.extras?.getParcelable("GROUP")

        // Taps on a null element are ignored, so only a real group finishes the screen.
        adapter = GroupSelectAdapter { el, _ -> el?.let(::finishWithResult) }.apply {
            setSelectedGroup(group)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)

        recyclerView.adapter = adapter

        // An empty success keeps the list blank until loadAccountGroups delivers the groups.
        adapter?.submit(Resource.Success(listOf()))

        actionBarController.setup(this)
        actionBarController.configure(this, ActionBarConfig.withTitle(getString(R.string.post_to)))

        loadAccountGroups()
    }

    class SelectGroupContract : ActivityResultContract<Group?, Result<Group>>() {
        override fun createIntent(context: Context, input: Group?): Intent {
            val intent = Intent(context, SelectGroupActivity::class.java)
            intent.putExtra("GROUP", input)
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Result<Group> {
            return if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK with a group gives success; RESULT_OK without one fails with
                // IllegalStateException.
                val resultGroup = intent?.getParcelableExtra<Group>("GROUP") as? Group
                if (resultGroup != null) {
                    Result.success(resultGroup)
                } else {
                    Result.failure(IllegalStateException("No group selected"))
                }
            } else {
                // Any other result code, including the cancelled result a plain back press leaves,
                // fails with InterruptedException.
                Result.failure(InterruptedException("Selection was cancelled"))
            }
        }
    }

    companion object
}
