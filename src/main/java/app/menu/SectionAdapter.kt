/*
 * Shows SectionDto rows inflated from item_menu_section. update replaces the whole list and
 * redraws every row, and each bound row's tap handler holds its own section.
 */
package app.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.valroro.disciple.core.service.config.dto.SectionDto
import uk.co.valroro.lippert.R

/** The menu's sections, each with its title and unread badge; a tap goes to [onSection]. */
class SectionAdapter(private val onSection: (SectionDto) -> Unit) : RecyclerView.Adapter<SectionAdapter.SectionHolder>() {
    private var sections: List<SectionDto> = emptyList()

    class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.section_title)
        val badge: TextView = view.findViewById(R.id.section_badge)
    }

    fun update(sections: List<SectionDto>) {
        this.sections = sections
        notifyDataSetChanged()
    }

    override fun getItemCount() = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SectionHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu_section, parent, false))

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        val section = sections[position]
        holder.title.text = section.title
        holder.badge.text = section.badge
        // A null badge hides the view, but an empty string leaves it visible and blank. Both are
        // set on every bind because holders are recycled.
        holder.badge.visibility = if (section.badge == null) View.GONE else View.VISIBLE
        // A new listener is set on each bind, so a recycled row taps through to its current
        // section.
        holder.itemView.setOnClickListener { onSection(section) }
    }
}
