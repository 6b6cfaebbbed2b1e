package kotlinx.android.synthetic.main.fragment_add_comment_v2

import androidx.fragment.app.Fragment
import app.widget.MentionEditText
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.comment.CommentInputWidget

/** The views of layout fragment_add_comment_v2 that the code reaches by name, while the fragment has its view. */
val Fragment.add_comment_input_widget: CommentInputWidget get() = requireView().findViewById(R.id.add_comment_input_widget)
val Fragment.add_comment_comment_text: MentionEditText get() = requireView().findViewById(R.id.add_comment_comment_text)
