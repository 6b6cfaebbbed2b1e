/*
 * Shows an author row with name, date, optional title, anonymous label and up to three badges,
 * driven by an AuthorViewModel's LiveData. bind attaches authorObserver to the view model's author
 * data under the given lifecycle owner and binds the nested avatar widget to the view model's
 * avatar model. unbind detaches both. Each emission runs setAuthor, which rewrites the text and
 * visibility of the views, and name and title clicks go to whichever view model is bound when the
 * click happens.
 */
package uk.co.valroro.widgets.author

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import authors.AuthorData
import authors.AuthorViewModel
import authors.bindBadges
import dates.format
import kotlinx.android.synthetic.main.widget_author.*
import app.mvvm.Bindable
import uk.co.valroro.disciple.core.kernel.model.value.Badge
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.avatar.AvatarWidget

class AuthorWidget : RelativeLayout, Bindable<AuthorViewModel> {

    /**
     * Null while unbound; the click listeners read it at click time, so clicks after unbind do
     * nothing.
     */
    override var vm: AuthorViewModel? = null

    private val authorObserver = Observer<AuthorData?> {
        setAuthor(it)
    }

    private val avatarWidget: AvatarWidget

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_author, this, true)
        avatarWidget = findViewById(R.id.post_fan_avatar)
        post_fan_name.setOnClickListener {
            vm?.onNameClicked()
        }
        title.setOnClickListener {
            vm?.onActionClicked()
        }
    }

    override fun unbind() {
        vm?.authorData()?.removeObserver(authorObserver)
        avatarWidget.unbind()
        vm = null
    }

    override fun bind(owner: LifecycleOwner, vm: AuthorViewModel) {
        // Detaches the previous view model's observer and avatar binding first, so a reused widget
        // never takes updates from two view models.
        unbind()
        this.vm = vm
        vm.authorData().observe(owner, authorObserver)
        avatarWidget.bind(owner, vm.avatarViewModel())
    }

    private fun setAuthor(b: AuthorData?) {
        // A null emission leaves the previously shown author on screen.
        if(b == null) return
        post_fan_name.text = b.name()
        date.text = b.date().format(context)
        b.title()?.let {
            title.text = b.title()
            // Comparing with true makes a null anonymous flag count as not anonymous; guideHalf is
            // always shown or hidden together with the title.
            title.visibility = if (b.anonymous() == true) View.GONE else View.VISIBLE
            guideHalf.visibility = if (b.anonymous() == true) View.GONE else View.VISIBLE
        } ?: run {
            title.visibility = View.GONE
            guideHalf.visibility = View.GONE
        }
        date.visibility = if (b.anonymous() == true) View.GONE else View.VISIBLE
        anonymousLbl.visibility = if (b.anonymous() == true) View.VISIBLE else View.GONE
        // At most three badges are shown next to the name
        b.badges().takeIf { b.showBadges() }
                ?.sortedWith(BadgeComparator())
                ?.take(3)
                ?.let { post_fan_name.bindBadges(it, 11f) }
    }

    /**
     * Orders badges by ascending position, so for positions 5, 1, 3 and 2 the three kept are 1, 2
     * and 3.
     */
    private class BadgeComparator : Comparator<Badge> {
        override fun compare(first: Badge, second: Badge): Int =
                compareValues(first.position, second.position)
    }
}
