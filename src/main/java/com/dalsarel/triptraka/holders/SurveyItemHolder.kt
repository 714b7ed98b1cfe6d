/*
 * Binds one survey question record to a recycler row and builds its input widgets. setData first
 * resets the row's dynamic area, then sets the title, description and validation text and restyles
 * the header. It then adds input widgets chosen by the record's numeric type, each seeded from the
 * stored guestResponse. On user input a widget writes the new answer back into that same record,
 * then forwards it with the row's current adapter position to surveyResponseListener when one is
 * set. Rows are recycled, so setData resets every view property it changes on each call, while
 * init looks up the fixed views only once.
 */
package com.dalsarel.triptraka.holders

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.OnSurveyResponseListener
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.ItemSelectedOptions
import com.dalsarel.triptraka.models.SurveyItemResponse
import com.dalsarel.triptraka.widgets.BrCheckbox
import com.dalsarel.triptraka.widgets.BrRadioButton
import com.dalsarel.triptraka.widgets.BrTextView

import java.text.SimpleDateFormat
import java.util.Calendar

class SurveyItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val txtTitle: TextView
    /**
     * Set from each setData call. Inside setData the parameter of the same name shadows this
     * field, so the type 14 widgets read the list that was passed in.
     */
    var ratingGuides: ArrayList<ItemSelectedOptions>? = null
    /**
     * Optional receiver for answers. Every input handler checks it for null when the event fires,
     * not at binding time, so it can be assigned after setData and still receive later input.
     */
    var surveyResponseListener: OnSurveyResponseListener? = null

    private val txtDescription: TextView
    private val txtValidation: TextView
    /**
     * Its layout params are replaced on every bind to set or clear the highlighted header's top
     * margin.
     */
    private val vgMainLayout: ViewGroup
    /**
     * Cleared and refilled on every bind; all type-specific widgets are added here.
     */
    private val vgChoicesLayout: LinearLayout
    /**
     * Only ever hidden by setData.
     */
    private val vgRatingGuideLayout: LinearLayout

    /**
     * Runs a fixed sequence: clear, validation, title, description, header style, then one
     * independent type check per widget kind. The checks are separate ifs, not an else-if chain,
     * so a type that matches none of them shows header text only. Types 8, 9, 10 and 11 are built
     * only when selectedOptions is non-null; types 2, 5, 6, 7, 12 and 14 do not read it.
     */
    fun setData(
        surveyItemResponse: SurveyItemResponse,
        showValidation: Boolean,
        ratingGuides: ArrayList<ItemSelectedOptions>?
    ) {
        this.ratingGuides = ratingGuides
        // Drops widgets from this row's previous binding. Without it, another question's inputs
        // would stay on screen and their listeners would keep writing into the old record.
        vgChoicesLayout.removeAllViews()
        vgRatingGuideLayout.visibility = View.GONE

        // The warning shows only when validation is requested, the item is mandatory and no answer
        // is stored; null and empty guestResponse both count as unanswered. mandatory must be
        // non-null for this check.
        if (showValidation!! && surveyItemResponse.mandatory!!) {
            if (surveyItemResponse.guestResponse == null
                || surveyItemResponse.guestResponse!!.isEmpty()
            ) {
                txtValidation.visibility = View.VISIBLE
            } else {
                txtValidation.visibility = View.GONE
            }
        } else {
            txtValidation.visibility = View.GONE
        }

        // Type 7 hides the header title because that title becomes the checkbox label built
        // further down.
        if (surveyItemResponse.title != null && (surveyItemResponse.type == null || surveyItemResponse.type != 7)) {
            txtTitle.visibility = View.VISIBLE
            txtTitle.text = surveyItemResponse.title
        } else {
            txtTitle.visibility = View.GONE
        }

        // Type 2 hides the plain description because the same text is shown in a scrolling box
        // built further down.
        if (surveyItemResponse.description != null && (surveyItemResponse.type == null || surveyItemResponse.type != 2)) {
            txtDescription.visibility = View.VISIBLE
            txtDescription.text = surveyItemResponse.description
        } else {
            txtDescription.visibility = View.GONE
        }
        // Types 3 and 13 get the highlighted header: a 30 px top margin, bold white text on the
        // primary colour.
        if (surveyItemResponse.type != null && surveyItemResponse.type == 3
            || surveyItemResponse.type == 13
        ) {
            // Fresh params are assigned on both branches so a recycled row never keeps the margin
            // of the item it last showed.
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = 30
            vgMainLayout.layoutParams = params
            // Passing the current typeface changes only the style and keeps the font family. The
            // else branch restores NORMAL and dark text for the same recycling reason.
            txtTitle.setTypeface(txtTitle.typeface, Typeface.BOLD)
            txtTitle.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    android.R.color.white
                )
            )
            txtTitle.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.colorPrimary
                )
            )
            if (surveyItemResponse.type == 13) {
            }
        } else {
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = 0
            vgMainLayout.layoutParams = params
            txtTitle.setTypeface(txtTitle.typeface, Typeface.NORMAL)
            txtTitle.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.colorTextDark
                )
            )
            txtTitle.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    android.R.color.white
                )
            )
        }

        if (surveyItemResponse.type != null) {
        }

        if (surveyItemResponse.selectedOptions != null) {
            if (surveyItemResponse.type != null && surveyItemResponse.type == 8) {
                // Buttons inside one RadioGroup are mutually exclusive. For this type, both the
                // stored answer and the matching key are the option's value.
                val rgChoices = RadioGroup(itemView.context)
                vgChoicesLayout.addView(rgChoices)

                for (options in surveyItemResponse.selectedOptions!!) {
                    val rbChoice = BrRadioButton(itemView.context)
                    rbChoice.text = options.text
                    rgChoices.addView(rbChoice)

                    // Checked state is set only when an answer exists, so an unanswered item
                    // leaves every button unchecked.
                    if (surveyItemResponse.guestResponse != null && !surveyItemResponse.guestResponse!!.isEmpty()) {
                        rbChoice.isChecked =
                            surveyItemResponse.guestResponse == options.value
                    }

                    // The answer is written into the record before notifying, so the model stays
                    // current even with no listener. adapterPosition is read at click time, so it
                    // reflects the row's current place in the adapter.
                    rbChoice.setOnClickListener {
                        surveyItemResponse.guestResponse = options.value
                        if (surveyResponseListener != null) {
                            surveyResponseListener!!.addedResponse(
                                adapterPosition,
                                options.value!!
                            )
                        }
                    }
                }
            }

            if (surveyItemResponse.type != null && surveyItemResponse.type == 10) {
                // Builds two stacked rows, labels above and radio buttons below, with every child
                // weighted 1 so label n sits over button n. For example, 4 options give weightSum
                // 4 and each column a quarter of the width.
                if (surveyItemResponse.direction == "Horizontal") {
                    val categoryLayout = LinearLayout(itemView.context)
                    categoryLayout.orientation = LinearLayout.HORIZONTAL
                    categoryLayout.weightSum = surveyItemResponse.selectedOptions!!.size.toFloat()

                    val rgChoices = RadioGroup(itemView.context)
                    rgChoices.orientation = RadioGroup.HORIZONTAL

                    vgChoicesLayout.addView(categoryLayout)
                    vgChoicesLayout.addView(rgChoices)

                    for (options in surveyItemResponse.selectedOptions!!) {
                        val txtCategory = BrTextView(itemView.context)
                        txtCategory.text = options.text
                        txtCategory.gravity = Gravity.CENTER
                        categoryLayout.addView(txtCategory)

                        // RadioGroup.LayoutParams extends LinearLayout.LayoutParams, so the weight
                        // also applies in the plain label row. A width of 0 lets the weight alone
                        // set each column's width.
                        var paramsCategory =
                            RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT)
                        paramsCategory.weight = 1f
                        txtCategory.layoutParams = paramsCategory

                        val rbChoice = BrRadioButton(itemView.context)
                        rgChoices.addView(rbChoice)

                        paramsCategory =
                            RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT)
                        paramsCategory.weight = 1f
                        rbChoice.layoutParams = paramsCategory

                        if (surveyItemResponse.guestResponse != null && !surveyItemResponse.guestResponse!!.isEmpty()) {
                            rbChoice.isChecked =
                                surveyItemResponse.guestResponse == options.value
                        }

                        // Like type 8, this variant stores and reports the option's value, not its
                        // text.
                        rbChoice.setOnClickListener {
                            surveyItemResponse.guestResponse = options.value
                            if (surveyResponseListener != null) {
                                surveyResponseListener!!.addedResponse(
                                    adapterPosition,
                                    options.value!!
                                )
                            }
                        }
                    }
                } else {
                    // The vertical variant instead matches, stores and reports the option's text
                    // rather than its value.
                    val rgChoices = RadioGroup(itemView.context)
                    vgChoicesLayout.addView(rgChoices)

                    for (options in surveyItemResponse.selectedOptions!!) {
                        val rbChoice = BrRadioButton(itemView.context)
                        rbChoice.text = options.text
                        rgChoices.addView(rbChoice)

                        if (surveyItemResponse.guestResponse != null && !surveyItemResponse.guestResponse!!.isEmpty()) {
                            rbChoice.isChecked =
                                surveyItemResponse.guestResponse == options.text
                        }

                        rbChoice.setOnClickListener {
                            surveyItemResponse.guestResponse = options.text
                            if (surveyResponseListener != null) {
                                surveyResponseListener!!.addedResponse(
                                    adapterPosition,
                                    options.text!!
                                )
                            }
                        }
                    }
                }
            }

            // The answer is a ";"-joined list of option values. For example, checking values 2
            // then 5 gives "2;5"; unchecking 2 afterwards leaves "5".
            if (surveyItemResponse.type != null && surveyItemResponse.type == 9) {
                var i = 0

                for (options in surveyItemResponse.selectedOptions!!) {

                    val cbChoice = BrCheckbox(itemView.context)
                    cbChoice.text = options.text
                    // Splitting and comparing whole entries means value 1 is not found inside
                    // "12".
                    if (surveyItemResponse.guestResponse != null && !surveyItemResponse.guestResponse!!.isEmpty()) {
                        cbChoice.isChecked = surveyItemResponse.guestResponse!!
                            .split(";")
                            .contains(options.value.toString())
                    }

                    // guestResponse is re-read at click time rather than captured at binding, so
                    // clicks on different boxes accumulate into one string.
                    cbChoice.setOnClickListener {
                        var responseString = ""
                        if (surveyItemResponse.guestResponse == null || surveyItemResponse.guestResponse!!.isEmpty()) {
                            responseString = ""
                        } else {
                            responseString = surveyItemResponse.guestResponse!!
                        }

                        // CompoundButton toggles before calling its click listener, so isChecked
                        // here is already the new state.
                        if (cbChoice.isChecked) {
                            if (responseString.isEmpty()) {
                                responseString += options.value
                            } else {
                                responseString += ";" + options.value
                            }
                        } else {
                            // Remove only the whole entry from the ";"-separated list
                            responseString = responseString.split(";")
                                .filter { it != options.value.toString() }
                                .joinToString(";")
                        }

                        // Unchecking the only selected entry leaves an empty string, which the
                        // validation check treats as unanswered.
                        surveyItemResponse.guestResponse = responseString
                        if (surveyResponseListener != null) {
                            surveyResponseListener!!.addedResponse(adapterPosition, responseString)
                        }
                    }
                    vgChoicesLayout.addView(cbChoice)

                    i++
                }
            }

            if (surveyItemResponse.type != null && surveyItemResponse.type == 11) {
                val spinnerDropdown = Spinner(itemView.context)
                spinnerDropdown.setBackgroundResource(R.drawable.spinner_background)

                vgChoicesLayout.addView(spinnerDropdown)

                // Position 0 holds the label row and option k sits at position k+1. For example,
                // options A, B and C with saved answer "B" give selectedItemIndex 2; if nothing
                // matches, the label at 0 stays selected.
                val spinnerArray: MutableList<String> = ArrayList<String>()
                spinnerArray.add(surveyItemResponse.selectOptionLabel!!)

                // Index 0 holds the "select" label, options start at 1
                var selectedIndex = 1
                var selectedItemIndex = 0
                for (options in surveyItemResponse.selectedOptions!!) {
                    spinnerArray.add(options.text!!)

                    if (surveyItemResponse.guestResponse != null && !surveyItemResponse.guestResponse!!.isEmpty()) {
                        if (surveyItemResponse.guestResponse == options.text) {
                            selectedItemIndex = selectedIndex
                        }
                    }
                    selectedIndex++
                }
                val adapter = ArrayAdapter<String>(
                    itemView.context, R.layout.view_spinner_item,
                    spinnerArray
                )
                spinnerDropdown.setAdapter(adapter)
                // The saved choice is selected before the listener is attached, with the label as
                // the fallback.
                spinnerDropdown.setSelection(selectedItemIndex)
                spinnerDropdown.onItemSelectedListener = object :
                    OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        TODO("not implemented")
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {

                        // Position 0 is the label, so selecting it never writes an answer. Other
                        // positions store the option's text, not its value.
                        if (position != 0) {
                            surveyItemResponse.guestResponse = spinnerArray[position]
                            if (surveyResponseListener != null) {
                                surveyResponseListener!!.addedResponse(
                                    adapterPosition,
                                    spinnerArray[position]
                                )
                            }
                        }
                    }
                }
            }
        }

        if (surveyItemResponse.type != null && surveyItemResponse.type == 2) {
            // Shows the description in a scroll box 300 px high. On touch it asks its parent chain
            // not to intercept events, so the box scrolls its own text rather than the surrounding
            // list. Returning false lets the ScrollView still handle the event itself.
            val scrollView = ScrollView(itemView.context)
            vgChoicesLayout.addView(scrollView)
            scrollView.setBackgroundResource(R.drawable.bg_edittext)
            val txtDescriptionSurvey = BrTextView(itemView.context)
            txtDescriptionSurvey.setPadding(20, 20, 20, 20)
            scrollView.addView(txtDescriptionSurvey)

            txtDescriptionSurvey.text = surveyItemResponse.description
            scrollView.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    300
                )
            scrollView.setOnTouchListener(OnTouchListener { v, event ->
                Log.d("TOUCH", "TOUCH")
                v.parent.requestDisallowInterceptTouchEvent(true)
                false
            })
        }

        if (surveyItemResponse.type != null && surveyItemResponse.type == 5) {
            // Single-line text answer. setText runs before the watcher is attached, so seeding the
            // stored text is not reported back as a new response.
            val edtChoice = EditText(itemView.context)
            edtChoice.setPadding(20, 20, 20, 20)
            edtChoice.maxLines = 1
            edtChoice.setBackgroundResource(R.drawable.bg_edittext)
            edtChoice.setText(
                if (surveyItemResponse.guestResponse == null || surveyItemResponse.guestResponse!!.isEmpty())
                    ""
                else
                    surveyItemResponse.guestResponse
            )
            vgChoicesLayout.addView(edtChoice)
            edtChoice.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            edtChoice.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every edit overwrites the stored answer with the full current text and
                    // notifies the listener once per change.
                    surveyItemResponse.guestResponse = s.toString()
                    if (surveyResponseListener != null) {
                        surveyResponseListener!!.addedResponse(adapterPosition, s.toString())
                    }
                }

                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int,
                    count: Int, after: Int
                ) {
                }
            })
        }

        if (surveyItemResponse.type != null && surveyItemResponse.type == 6) {
            val edtChoice = EditText(itemView.context)
            edtChoice.setPadding(20, 20, 20, 20)
            edtChoice.setBackgroundResource(R.drawable.bg_edittext)
            // The multi-line flag, setSingleLine(false) and top gravity together make a 300 px box
            // where text starts at the top and Enter inserts new lines.
            edtChoice.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
            edtChoice.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
            edtChoice.isSingleLine = false
            edtChoice.gravity = Gravity.TOP
            vgChoicesLayout.addView(edtChoice)
            edtChoice.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300)
            // As with type 5, the stored text is seeded before the watcher is added, so it is not
            // re-reported.
            edtChoice.setText(
                if (surveyItemResponse.guestResponse == null || surveyItemResponse.guestResponse!!.isEmpty())
                    ""
                else
                    surveyItemResponse.guestResponse
            )

            edtChoice.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    surveyItemResponse.guestResponse = s.toString()
                    if (surveyResponseListener != null) {
                        surveyResponseListener!!.addedResponse(adapterPosition, s.toString())
                    }
                }

                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int,
                    count: Int, after: Int
                ) {
                }
            })
        }

        if (surveyItemResponse.type != null && surveyItemResponse.type == 7) {
            // Any non-empty stored answer shows as checked. A click stores "True" when checked and
            // an empty string when unchecked, so unchecking counts as unanswered for validation.
            val cbChoice = BrCheckbox(itemView.context)
            cbChoice.text = surveyItemResponse.title
            vgChoicesLayout.addView(cbChoice)

            cbChoice.isChecked =
                !(surveyItemResponse.guestResponse == null || surveyItemResponse.guestResponse!!.isEmpty())

            cbChoice.setOnClickListener {
                val responseString = if (cbChoice.isChecked) "True" else ""
                surveyItemResponse.guestResponse = responseString
                if (surveyResponseListener != null) {
                    surveyResponseListener!!.addedResponse(
                        adapterPosition, responseString
                    )
                }
            }
        }

        if (surveyItemResponse.type != null && surveyItemResponse.type == 12) {
            // Shows the stored date string, or a prompt label when no answer exists.
            val txtDate = BrTextView(itemView.context)
            txtDate.text = if (surveyItemResponse.guestResponse == null || surveyItemResponse.guestResponse!!.isEmpty())
                itemView.context.getString(R.string.br_ama_survey_selectdate_label)
            else
                surveyItemResponse.guestResponse
            txtDate.setPadding(20, 20, 20, 20)
            txtDate.setBackgroundResource(R.drawable.bg_edittext)
            vgChoicesLayout.addView(txtDate)
            txtDate.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            txtDate.setOnClickListener {
                val newCalendar = Calendar.getInstance()
                // The dialog opens on the current date rather than on the stored answer.
                val datePickerDialog = DatePickerDialog(itemView.context)
                datePickerDialog.setOnDateSetListener { viewInput, year, monthOfYear, dayOfMonth ->
                    newCalendar[Calendar.YEAR] = year
                    newCalendar[Calendar.MONTH] = monthOfYear
                    newCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth

                    // The yyyy-MM-dd pattern zero-pads month and day to two digits. The same
                    // string is shown, stored and reported.
                    val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
                    txtDate.text = dateFormatter.format(newCalendar.getTime())

                    surveyItemResponse.guestResponse = dateFormatter.format(newCalendar.getTime())
                    if (surveyResponseListener != null) {
                        surveyResponseListener!!.addedResponse(adapterPosition, dateFormatter.format(newCalendar.getTime()))
                    }
                }
                datePickerDialog.show()
            }
        }

        // Builds one weighted, unlabelled radio button per rating guide, each with a 40 px left
        // margin. Nothing is added when no guide list was passed.
        if (surveyItemResponse.type != null && surveyItemResponse.type == 14) {
            if (ratingGuides != null) {
                val linearLayout = RadioGroup(itemView.context)
                linearLayout.orientation = RadioGroup.HORIZONTAL
                vgChoicesLayout.addView(linearLayout)
                linearLayout.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )

                for (i in ratingGuides!!.indices) {
                    val radio = BrRadioButton(itemView.context)
                    linearLayout.addView(radio)
                    var params = RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT)
                    params.weight = 1.0f
                    params.leftMargin = 40
                    radio.layoutParams = params

                    // For each button, the list is searched for the first guide whose value equals
                    // the stored answer, case-sensitively, and the button is checked only if its
                    // index matches. For example, guides valued 1 to 5 with answer "3" check index
                    // 2 alone.
                    if (surveyItemResponse.guestResponse != null && !surveyItemResponse.guestResponse!!.isEmpty()
                    ) {
                        var selectedItem = -1
                        var index = 0
                        for (item in ratingGuides!!) {
                            if (item.value.equals(surveyItemResponse.guestResponse, ignoreCase = false)) {
                                selectedItem = index
                                break
                            }
                            index++
                        }
                        Log.d("TESTRX", "$selectedItem $i")
                        radio.isChecked = selectedItem == i
                    }

                    // The click stores guide i's value as a string; i is fixed per button when the
                    // loop creates it.
                    radio.setOnClickListener {
                        val guestResponse = ratingGuides!![i].value

                        surveyItemResponse.guestResponse = guestResponse.toString()
                        if (surveyResponseListener != null) {
                            surveyResponseListener!!.addedResponse(
                                adapterPosition,
                                guestResponse.toString()
                            )
                        }
                    }
                }
            }
        }
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
    }

    /**
     * Looks up the fixed row views once per holder. The layout must contain all six ids, because a
     * missing one makes the non-null cast fail when the holder is constructed.
     */
    init {
        txtTitle = itemView.findViewById<View>(R.id.txt_title) as TextView
        txtDescription = itemView.findViewById<View>(R.id.txt_description) as TextView
        txtValidation = itemView.findViewById<View>(R.id.txt_validation) as TextView

        vgMainLayout = itemView.findViewById<View>(R.id.layout_main) as ViewGroup
        vgChoicesLayout = itemView.findViewById<View>(R.id.layout_choices) as LinearLayout
        vgRatingGuideLayout = itemView.findViewById<View>(R.id.layout_rating) as LinearLayout
    }
}
