package kotlinx.android.synthetic.main.fragment_groups.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import uk.co.valroro.lippert.R

/** The list of layout fragment_groups, looked up in the inflated layout. */
val View.groups_list: RecyclerView? get() = findViewById(R.id.groups_list)
