/*
 * Holds the editor for one custom profile field and its value, turning the field's settings into
 * hint, helper text and input behaviour, and writing edits back out as JSON. Set customField,
 * customValue and usePlainColours first, then call inflateViews once: it creates the child views
 * and then runs updateFromField, which reads them. Choice and date fields never accept typing. A
 * tap moves focus to a hidden edit text, and that focus opens a dialog. The dialog writes its
 * result into both customValue and the visible text. addToJson reads the visible text and
 * myCalendar, not customValue.
 */
package app.mailing

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import theme.ThemeColors
import app.util.ViewUtils
import app.widget.ImageHelper
import app.widget.TextViewStyler
import app.widget.ViewClickBinder
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import java.math.BigInteger
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import uk.co.valroro.disciple.core.kernel.model.value.ValueType
import uk.co.valroro.lippert.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog as DateDialog

class CustomFieldView constructor(context: Context) :
    RelativeLayout(context) {

    /**
     * Assigned only in inflateViews, so reading it or textInputEditText before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var textInputLayout: TextInputLayout
        private set
    lateinit var textInputEditText: EditText
        private set
    /**
     * Used only by MULTIPLE and DATE fields: gaining focus opens the picker, while the visible
     * field stays non-focusable.
     */
    private lateinit var focusableEditText: EditText
    private var hintView: TextView? = null
    private var helperView: TextView? = null
    private var errorView: TextView? = null
    /**
     * Last choice picked in the dialog; it sets the preselected row when customValue is null.
     */
    private var selectedValue: String? = null

    var customField: CustomUserField? = null

    var customValue: CustomValue? = null

    var usePlainColours = false

    /**
     * Date that DATE fields show and serialise. It is seeded from the stored date and updated by
     * the picker.
     */
    var myCalendar: Calendar = Calendar.getInstance()
    /**
     * Text placed in the field by the last updateFromField; it is the baseline for hasChanged.
     */
    private var originalText: String? = ""

    /**
     * Displayed fields get a single space rather than an empty string. In plain-colour mode
     * setHelperText trims it, so the helper view is hidden.
     */
    val helperText: String
        get() {
            val field = customField ?: return ""
            return if (!field.isDisplayed && !field.isRequired) {
                "Not displayed on your profile"
            } else if (!field.isDisplayed && field.isRequired) {
                "*Required. Not displayed on your profile."
            } else {
                " "
            }
        }

    /**
     * A null or empty original counts as "". The comparison is case-sensitive, so "abc" against
     * "ABC" reports a change, and null against empty text does not.
     */
    fun hasChanged(): Boolean {
        return !(if (originalText.isNullOrEmpty()) "" else originalText)
            .equals(textInputEditText.text.toString(), false)
    }

    /**
     * Does nothing without customField, leaving whatever the views already show.
     */
    fun updateFromField() {
        val field = customField
        val value = customValue

        if (field == null) {
            return
        }

        // A required field labelled "Age" gets the hint "Age*".
        var hint = field.label
        if (field.isRequired) {
            hint += "*"
        }
        textInputLayout.setHint(hint)

        hintView?.setText(hint)

        val helperText = helperText
        setHelperText(helperText)

        // Null when there is no value; it is also the new baseline for hasChanged.
        originalText = value?.formatted(field.valueType)
        textInputEditText.setText(originalText)

        // Types not listed keep the layout's default input settings.
        when (field.valueType) {
            ValueType.SHORT -> {
                textInputLayout.setCounterEnabled(false)
                // The max length is set while the counter stays disabled, so no counter appears.
                textInputLayout.setCounterMaxLength(60)

                textInputEditText.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                textInputEditText.maxLines = 1
                textInputEditText.setLines(1)
            }
            ValueType.LONG -> {
                textInputLayout.setCounterMaxLength(1000)
                textInputLayout.setCounterEnabled(false)
                TextViewStyler.setFlag(textInputEditText, false)
                textInputEditText.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
            ValueType.NUMBER -> {
                textInputLayout.setCounterEnabled(false)
                textInputLayout.setCounterMaxLength(15)
                textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER
                textInputEditText.maxLines = 1
                textInputEditText.setLines(1)
            }
            // A tap on the non-focusable display field moves focus to the hidden field, whose
            // focus gain opens the dialog. If it already has focus, no focus change fires, so the
            // tap opens the dialog directly.
            ValueType.MULTIPLE -> {
                focusableEditText.setEnabled(true)
                focusableEditText.setFocusable(true)
                focusableEditText.setFocusableInTouchMode(true)
                ViewClickBinder.onFocusChanged(focusableEditText) { _, hasFocus ->
                    if (hasFocus) {
                        // Reads the customValue property when focus arrives, so a value assigned
                        // later is used.
                        showChoiceDialog(context, customValue, field)
                    }
                }
                textInputLayout.setCounterEnabled(false)
                textInputEditText.setFocusable(false)
                textInputEditText.setOnClickListener {
                    if (!focusableEditText.hasFocus()) {
                        focusableEditText.requestFocus()
                    } else {
                        showChoiceDialog(context, customValue, field)
                    }
                }
                textInputEditText.setLines(1)

            }
            ValueType.URL -> {
                textInputLayout.setCounterEnabled(false)
                textInputLayout.setCounterMaxLength(1000)
                textInputEditText.inputType = InputType.TYPE_CLASS_TEXT
                textInputEditText.maxLines = 1
                textInputEditText.setLines(1)
            }
            ValueType.DATE -> {
                focusableEditText.setFocusable(true)
                focusableEditText.setFocusableInTouchMode(true)
                focusableEditText.setEnabled(true)
                ViewClickBinder.onFocusChanged(focusableEditText) { _, hasFocus ->
                    if (hasFocus) {
                        showDatePicker(context)
                    }
                }
                textInputEditText.setFocusable(false)
                textInputLayout.setCounterEnabled(false)
                textInputEditText.setLines(1)
                textInputEditText.setOnClickListener {
                    if (!focusableEditText.hasFocus()) {
                        focusableEditText.requestFocus()
                    } else {
                        showDatePicker(context)
                    }

                }

                // Starts the calendar at the stored date so the picker and addToJson begin from
                // it.
                value?.let { v->
                    v.getDate()?.let { date ->
                        myCalendar.time = date
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Re-reads the stored date each time, then opens the picker at the calendar's date. Nothing is
     * shown unless an activity with a support fragment manager can be found from the context.
     */
    fun showDatePicker(context: Context) {
        ViewUtils.hideKeyboard(this)

        val field = customValue
        field?.let { f ->
            f.getDate()?.let { date ->
                myCalendar.time = date
            }
        }

        val dialog = DateDialog.newInstance(object : DateDialog.OnDateSetListener {
            override fun onDateSet(dialog: DateDialog?, year: Int, month: Int, day: Int) {
                // The month from the picker goes straight into Calendar.MONTH, matching how the
                // initial month is passed in below.
                myCalendar.set(Calendar.DAY_OF_MONTH, day)
                myCalendar.set(Calendar.MONTH, month)
                myCalendar.set(Calendar.YEAR, year)

                val field = customValue
                field?.let { f ->
                    f.setDate(myCalendar.time)
                }

                // Shown in the device's short locale format, while addToJson sends the calendar as
                // yyyy-MM-dd.
                textInputEditText.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(myCalendar.time))
            }

        }, myCalendar[Calendar.YEAR], myCalendar[Calendar.MONTH], myCalendar[Calendar.DAY_OF_MONTH])

        // Cancelling stores today's date in customValue and clears the text, so addToJson then
        // sends null for this field.
        dialog.setOnCancelListener {
            customValue?.let { f ->
                f.setDate(Calendar.getInstance().time)
            }
            textInputEditText.setText("")

        }

        val activity = ViewUtils.findActivity(context)
        activity?.let { a ->
            a.supportFragmentManager?.let { manager ->
                dialog.show(manager, "Datetimepicker")
            }
        }
    }

    /**
     * Preselects the row matching the stored value, or selectedValue when there is no customValue,
     * and falls back to row 0. With choices [Red, Blue], a stored "Blue" gives 1 and an unknown
     * value gives 0.
     */
    fun showChoiceDialog(context: Context, field: CustomValue?, customField: CustomUserField) {
        ViewUtils.hideKeyboard(this)

        // A field without choices gives an empty list.
        val array: Array<String> = customField.choices?.map { it.name }?.toTypedArray() ?: arrayOf()

        val builder = AlertDialog.Builder(context)
        builder.setTitle(customField.label)
        var checkedItem =
            array.indexOf(field?.storedValue ?: selectedValue)

        if ((checkedItem < 0)) {
            checkedItem = 0
        }
        // Picking a row copies its name into customValue.storedValue and the text field, then
        // closes the dialog.
        builder.setSingleChoiceItems(array, checkedItem) { dialog, which ->
            checkedItem = which
            selectedValue = array[which]
            field?.let { f ->
                f.storedValue = selectedValue!!
            }
            textInputEditText.setText(selectedValue)
            dialog.dismiss()
        }

        val alertDialog = builder.create()
        // Clear empties only the text and leaves storedValue untouched; addToJson reads the text,
        // so it sends null.
        if (!customField.isRequired) {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear") { dialog, which ->
                textInputEditText.setText("")
            }
        }


        alertDialog.show()
    }

    /**
     * Call once, after the field, value and colour mode are set, because each call inflates and
     * adds another child view.
     */
    fun inflateViews() {

        val layoutParams = RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        val res = if (usePlainColours) {
            R.layout.profile_edit_text_input_plain_colours
        } else {
            R.layout.profile_edit_text_input
        }

        // Inflated with no parent, so layout params are built here instead of coming from a
        // container.
        val view = View.inflate(context, res, null)

        errorView = view.findViewById(R.id.textinput_error)
        textInputLayout =
            view.findViewById(R.id.text_input_layout)
        textInputEditText = view.findViewById(R.id.text_input_edittext)
        focusableEditText = view.findViewById(R.id.focusable_et)
        hintView = view.findViewById(R.id.tv_hint)
        helperView = view.findViewById(R.id.tv_helper)

        errorView?.let {ev->
            ImageHelper.setStyle(ev, 7)
        }



        // In plain-colour mode the field is tinted with the theme's post_detail colour at 20%
        // alpha.
        if (usePlainColours) {
            val colors = ThemeColors.from(textInputEditText.context)
            val bgHint = colors["post_detail"]
            val bgAlpha: Int = ThemeColors.withAlpha(bgHint, 0.2f)
            ViewUtils.setTint(textInputEditText, bgAlpha)
        }

        layoutParams.addRule(CENTER_HORIZONTAL)
        view.layoutParams = layoutParams

        // Must follow the findViewById assignments above, since updateFromField uses those views.
        updateFromField()

        addView(view)

    }

    // Shows the calendar's date in short format when a date field already has text.
    fun updateDateText() {
        val isDate = customField?.valueType == ValueType.DATE
        val text: CharSequence? = textInputEditText.text
        val hasText = text != null && text.length > 0
        if (isDate && hasText) {
            textInputEditText.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(myCalendar.time))
        }
    }

    /**
     * Keys the result by the field id as a string and does nothing when either is missing. Blank
     * text becomes JSON null.
     */
    fun addToJson(result: JsonObject) {
        val field = customField
        val id = field?.id
        if (id == null || field == null) {
            return
        }

        val text = textInputEditText.text.toString()
        if (text.isBlank()) {
            result.add(
                id.toString(),
                null
            )
        } else {
            // NUMBER text is parsed as a BigInteger, so text such as "1.5" throws
            // NumberFormatException.
            if (field.valueType === ValueType.NUMBER) {
                result.addProperty(
                    id.toString(),
                    BigInteger(text)
                )
            } else if (field.valueType === ValueType.DATE) {
                // DATE ignores the displayed text and formats myCalendar as four-digit year,
                // two-digit month and day.
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                result.addProperty(id.toString(), format.format(myCalendar.time))
            } else {
                result.addProperty(
                    id.toString(),
                    textInputEditText.text.toString()
                )
            }
        }
    }

    /**
     * Plain-colour mode shows the message in red in the helper view, hides that view when the
     * message is blank and tints the field red. Otherwise the layout's own error display is used.
     */
    fun setErrorText(text: String) {
        if (usePlainColours) {
            textInputLayout.setErrorEnabled(false)
            helperView?.setTextColor(textInputLayout.context.getColor(R.color.disciple_red))
            helperView?.setText(text)

        helperView?.let { hv->
            ViewUtils.setVisible(hv, (text.trim().length != 0))
        }

            ViewUtils.setTint(textInputEditText, textInputLayout.context.getColor(R.color.disciple_red))
        } else {
            textInputLayout.setError(text)
        }
    }

    /**
     * Plain-colour mode also resets the field tint to the faint post_detail colour, undoing the
     * red tint from setErrorText.
     */
    fun setHelperText(text: String) {
        if (usePlainColours) {
            helperView?.setTextColor(ThemeColors.from(textInputLayout.context)["post_text"])
            helperView?.setText(text)

            helperView?.let { hv->
                ViewUtils.setVisible(hv, (text.trim().length != 0))
            }
            textInputLayout.setHelperTextEnabled(false)

            val colors = ThemeColors.from(textInputEditText.context)
            val bgHint = colors["post_detail"]
            val bgAlpha: Int = ThemeColors.withAlpha(bgHint, 0.2f)
            ViewUtils.setTint(textInputEditText, bgAlpha)
        } else {
            textInputLayout.setHelperText(text)
        }
    }

    fun setFocusChangedListener(listener: OnFocusChangeListener) {
        textInputEditText.setOnFocusChangeListener(listener)
    }

    /**
     * Adds a watcher rather than replacing one, so each call registers another listener.
     */
    fun setTextWatcher(textWatcher: TextWatcher) {
        textInputEditText.addTextChangedListener(textWatcher)
    }


}
