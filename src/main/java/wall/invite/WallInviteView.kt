/*
 * Inflates the invite layout and routes button clicks to the bound model's notifyInvite. Binding
 * only stores the model and observes nothing, so the owner argument goes unused.
 */
package wall.invite

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import kotlinx.android.synthetic.main.widget_wall_invite.view.*
import app.widget.click
import uk.co.valroro.lippert.R

/**
 * A single invite button whose click go to the bound model.
 */
class WallInviteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), Bindable<WallInviteViewModel> {

    override var vm: WallInviteViewModel? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_wall_invite, this, true)
        // Before bind or after unbind, vm is null and the click is ignored.
        invite_member_action_button.click { vm?.notifyInvite() }
    }

    override fun bind(owner: LifecycleOwner, vm: WallInviteViewModel) {
        // Drops the previous model before storing the new one.
        unbind()
        this.vm = vm
    }

    override fun unbind() {
        vm = null
    }

    fun clearState() {}

    fun updateState() {}
}
