package mentions

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of the member and hashtag chooser. */
class MentionViewHolder(view: View) : RecyclerView.ViewHolder(view)
