/*
 * Hosts one search screen chosen by the starting intent. intent() packs the screen name, the query
 * and the session id as extras, and onCreate reads them back to build the matching fragment with
 * its own arguments. The fragment is added only on a first creation. After a recreation the
 * fragment manager restores the fragment it had, so the extras are read just once.
 */
package uk.co.valroro.domain.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import dagger.hilt.android.AndroidEntryPoint
import uk.co.valroro.lippert.R

/**
 * The search's screen: its bar (the search field that the search's screens style and listen to), the strip of
 * followed hashtags, and the search asked for: everything, all the members found, or all the archive's items.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SearchActivity : Hilt_SearchActivity() {
    /**
     * The chosen value travels as its name in a string extra, so renaming a value breaks intents
     * built before the rename, and valueOf throws on a name it does not know.
     */
    enum class Screen { ALL, MEMBERS, ARTICLES }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // On recreation the restored fragment is kept, because replacing it would throw away its
        // state.
        if (savedInstanceState != null) return
        val query = intent.getStringExtra(EXTRA_QUERY)
        // A missing session id becomes an empty string for the two fragments that take one; the
        // ALL screen gets only the query.
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
        // A missing screen extra falls back to ALL. For example, intent(ctx, Screen.MEMBERS, "x",
        // null) yields a SearchMembersFragment with query "x" and an empty session id.
        val fragment = when (Screen.valueOf(intent.getStringExtra(EXTRA_SCREEN) ?: Screen.ALL.name)) {
            Screen.ALL -> SearchFragment().apply { arguments = Bundle().apply { putString("ARG_QUERY", query) } }
            Screen.MEMBERS -> SearchMembersFragment().apply { arguments = SearchMembersFragment.createArgs(query, sessionId) }
            Screen.ARTICLES -> SearchArticlesFragment().apply { arguments = SearchArticlesFragment.newInstance(query, sessionId) }
        }
        supportFragmentManager.beginTransaction().replace(R.id.search_container, fragment).commit()
    }

    companion object {
        private const val EXTRA_SCREEN = "SCREEN"
        /**
         * Its text equals the argument key given to SearchFragment, but the two are written
         * separately.
         */
        private const val EXTRA_QUERY = "ARG_QUERY"
        private const val EXTRA_SESSION_ID = "ARG_SESSION_ID"

        fun intent(context: Context, screen: Screen, query: String?, sessionId: String?) = Intent(context, SearchActivity::class.java)
            .putExtra(EXTRA_SCREEN, screen.name).putExtra(EXTRA_QUERY, query).putExtra(EXTRA_SESSION_ID, sessionId)
    }
}
