package app.changename

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import changeemail.ChangeEmailDialogFragment
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * A dialog of one input, laid out from [getLayoutId]: its views are there when the dialog is made,
 * and they are its fragment's view as well. The value that it settles on goes to the listener.
 */
abstract class BaseInputDialogFragment<T> : DialogFragment() {
    private var content: View? = null

    protected val resultCallback = ResultCallback<T>()

    abstract fun getLayoutId(): Int

    fun setOnResultListener(listener: (T) -> Unit) {
        resultCallback.listener = listener
    }

    fun showIn(activity: FragmentActivity?) {
        activity?.let { show(it.supportFragmentManager, javaClass.name) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val injector = EntryPoints.get(context.applicationContext, Injector::class.java)
        when (this) {
            is ChangeNameDialogFragment -> injector.inject(this)
            is ChangeEmailDialogFragment -> injector.inject(this)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val view = LayoutInflater.from(dialog.context).inflate(getLayoutId(), null)
        dialog.setContentView(view)
        content = view
        return dialog
    }

    // the dialog puts its fragment's view back as its content
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        content?.also { (it.parent as? ViewGroup)?.removeView(it) }

    override fun onDestroyView() {
        content = null
        super.onDestroyView()
    }

    class ResultCallback<T> {
        var listener: ((T) -> Unit)? = null

        fun call(result: T) {
            listener?.invoke(result)
        }
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Injector {
        fun inject(fragment: ChangeNameDialogFragment)

        fun inject(fragment: ChangeEmailDialogFragment)
    }
}
