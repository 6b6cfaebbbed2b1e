package kotlinx.android.synthetic.main.wall_account_fragment_v2

import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import uk.co.valroro.lippert.R
import uk.co.valroro.view.DiscipleRecyclerView

/** The views of layout wall_account_fragment_v2 that the code reaches by name, while the fragment has its view. */
val Fragment.recycler: DiscipleRecyclerView get() = requireView().findViewById(R.id.recycler)
val Fragment.progressContainer: View get() = requireView().findViewById(R.id.progressContainer)
val Fragment.progressBar: ProgressBar get() = requireView().findViewById(R.id.progressBar)
