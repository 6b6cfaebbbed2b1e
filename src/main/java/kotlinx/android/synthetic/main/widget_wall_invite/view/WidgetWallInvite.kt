package kotlinx.android.synthetic.main.widget_wall_invite.view

import android.view.View
import uk.co.valroro.lippert.R

/** The views of layout widget_wall_invite that the code reaches by name. */
val View.invite_member_action_button: View get() = findViewById(R.id.invite_member_action_button)
