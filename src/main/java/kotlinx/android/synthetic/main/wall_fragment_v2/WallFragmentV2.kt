package kotlinx.android.synthetic.main.wall_fragment_v2

import android.view.View
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import uk.co.valroro.lippert.R
import uk.co.valroro.view.DiscipleRecyclerView

/** The views of layout wall_fragment_v2 that the code reaches by name, while the fragment has its view. */
val Fragment.recycler: DiscipleRecyclerView get() = requireView().findViewById(R.id.recycler)
val Fragment.swipe_refresh: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipe_refresh)
val Fragment.fragment_base_layout: View get() = requireView().findViewById(R.id.fragment_base_layout)
