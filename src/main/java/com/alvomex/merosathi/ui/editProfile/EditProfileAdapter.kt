/*
 * Builds the rows of an edit-profile list and collects the user's edits into a working copy of
 * their details. getView maps each position to a row: the photo, two section titles, free-text
 * fields, fields that open picker dialogs, and a hide-age switch. Each text row gets a TextWatcher
 * that copies every change into updatedUser through updateField, and the country picker and switch
 * write to updatedUser directly. The date and gender picker fragments are handed updatedUser and
 * their field. Each row's input is kept in a public field, so clearEditTextFocus and
 * clearListerners can reach the inputs built most recently.
 */
package com.alvomex.merosathi.ui.editProfile

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.DatePickerFragment
import com.alvomex.merosathi.model.GenderPickerFragment
import com.alvomex.merosathi.model.MSUser
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout
import com.ybs.countrypicker.CountryPicker
import com.ybs.countrypicker.CountryPickerListener

/**
 * A fixed list of 16 rows whose content comes from the user passed in, not from an external data
 * list.
 */
class EditProfileAdapter : BaseAdapter{
    private val inflater :  LayoutInflater
    /**
     * The saved details; only the photo row reads from it. It stays a blank MSUser when the
     * constructor gets null.
     */
    private var user : MSUser = MSUser()
    /**
     * Working copy that every row reads from and every edit writes to, so `user` itself is left
     * unchanged by editing.
     */
    private var updatedUser: MSUser = MSUser()
    /**
     * Parent passed to every inflate call with attachToRoot false, so layout params resolve
     * against it without attaching the row.
     */
    private var container : ViewGroup?
    private var mainActivity : FragmentActivity = FragmentActivity()

    /**
     * Hold the input of the most recently built row for each field; each call to getRowfor for a
     * position overwrites the matching reference.
     */
    var firstNameEditText : EditText? = null
    var lastNameEditText : EditText? = null
    var professionEditText : EditText? = null
    var cityEditText : EditText? = null
    var lookingForEditText : EditText? = null
    var aboutMeEditText : EditText? = null
    var emailEditText : EditText? = null
    var phoneEditText : EditText? = null

    var genderEditText : EditText? = null
    var birthdateEditText : EditText? = null
    var hideAgeSwitch: Switch? = null
    var countryEditText : EditText? = null
    /**
     * Keyed by the EditText instance, so each built input keeps its own watcher and a rebuilt row
     * adds a new entry.
     */
    private val textWatchers = HashMap<EditText?, TextWatcher>()


    /**
     * A null user leaves both `user` and `updatedUser` as blank MSUser objects.
     */
    constructor(mainActivity: FragmentActivity, inflater: LayoutInflater, container: ViewGroup?, user : MSUser?) : super() {
        this.inflater = inflater
        this.container  = container
        if (user != null){
            this.user = user
        }
        // The rows are filled from updatedUser, so it starts as a copy of the saved details.
        updatedUser.copyDetailsFrom(this.user)
        this.mainActivity = mainActivity
    }

    override fun getCount(): Int {
        // Positions run from 0 to 15: 0 is the photo, 1 and 9 are section titles, 2 to 8 and 10 to
        // 13 are fields, and 14 is the hide-age switch.
        return 16
    }

    override fun getItem(position: Int): Any {
        return "Something"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The recycled `row` argument is not reused, so each call inflates a fresh view and
     * re-registers that row's listeners.
     */
    override fun getView(position: Int, row: View?, parent: ViewGroup?): View {
        // Row 0 is the photo row; every other row is built by getRowfor
        if (position == 0) {
            return rowOne()
        }

        return getRowfor(position)
    }

    /**
     * Builds the photo row from the saved `user`; both click listeners only write a log line.
     */
    fun rowOne() : View{
        val view: View = inflater.inflate(R.layout.edit_photo_row, container, false)
        val image: ImageView = view.findViewById(R.id.edit_profile_image)
        setImageForUser(image, user)
        image.setOnClickListener {
            Log.d("Imageview", "I got clicked")
        }
        val updateButton: View = view.findViewById(R.id.update_image_button)
        updateButton.setOnClickListener {
            Log.d("Imageview", "I got clicked")
        }

        return view
    }

    /**
     * Picks the first source available: an in-memory bitmap, then the profile URL loaded by Glide
     * with the application context, then a random gradient. If the context is null, a user with a
     * URL still gets the gradient.
     */
    fun setImageForUser(imageView: ImageView, user: MSUser){
        if (user.profileImage != null){
            imageView.setImageBitmap(user.profileImage!!)
        } else {
            val context = MeroSathiApplication.context
            if (user.profileImageUrl != "" && context != null) {
                Glide.with(context)
                    .load(user.profileImageUrl)
                    .into(imageView)
            } else {
                setGradientForUser(imageView, user)
            }
        }
    }
    fun setGradientForUser(imageView: ImageView, model: MSUser) {
        // Random two-colour placeholder, stored on the model so it stays the same on redraw
        if (model.colorIntarray == null) {
            // Each channel is drawn from 0 to 255 inclusive, giving two random opaque colours
            // shaded top to bottom.
            model.colorIntarray = intArrayOf(Color.rgb((0..255).random(), (0..255).random(), (0..255).random()), Color.rgb((0..255).random(), (0..255).random(), (0..255).random()))
        }
        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, model.colorIntarray)
        imageView.setImageDrawable(gradientDrawable)
    }

    /**
     * Fills both name inputs with fixed text rather than values from updatedUser.
     */
    fun rowTwo() : View{
        val view : View =  inflater.inflate(R.layout.edit_primary_info_row, container, false)
        val firstName : EditText = view.findViewById(R.id.text_input_fn)
        firstName.setText("Jordan")
        val lastName : EditText = view.findViewById(R.id.text_input_ln)
        lastName.setText("Rivera")
        return view

    }

    /**
     * Starts from the plain text-input row. Position 1 and the switch replace it, and position 9
     * returns its own title view. A position that matches no branch returns the plain row with an
     * empty input.
     */
    fun getRowfor(position: Int): View{
        var view: View = inflater.inflate(R.layout.edit_text_row, container, false)

        when (position) {
            1 -> {
                view = inflater.inflate(R.layout.section_title_row, container, false)
                val labelTitle : TextView = view.findViewById(R.id.section_title)
                labelTitle.text = "Primary Info:"
            }
            2 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "First Name"
                // Fields are filled from updatedUser, the object edits are written to, so a
                // redrawn row shows what was typed. An empty value leaves the input blank.
                if (updatedUser.firstName != "") {
                    input.setText(updatedUser.firstName)
                }
                firstNameEditText = input
                // The watcher is added after setText, so pre-filling the input does not call
                // updateField.
                addTextWatchListenerTo(input, "FirstName")
            }
            3 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Last Name"
                if (updatedUser.lastName != "") {
                    input.setText(updatedUser.lastName)
                }
                lastNameEditText = input
                addTextWatchListenerTo(input, "LastName")
            }
            4 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Profession"
                if (updatedUser.profession != "") {
                    input.setText(updatedUser.profession)
                }
                professionEditText = input
                addTextWatchListenerTo(input, "Profession")
            }
            5 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                // Not focusable, so tapping it opens the country picker instead of the keyboard.
                // Its value is written by the picker's listener, not by a TextWatcher.
                input.setFocusable(false)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Country"
                if (updatedUser.country != "") {
                    input.setText(updatedUser.country)
                }
                countryEditText = input
                input.setOnClickListener {
                    clearEditTextFocus()
                    showCountryDialog()
                }
            }
            6 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "City"
                if (updatedUser.city != "") {
                    input.setText(updatedUser.city)
                }
                cityEditText = input
                addTextWatchListenerTo(input, "City")
            }
            7 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Looking For"
                if (updatedUser.lookingFor != "") {
                    input.setText(updatedUser.lookingFor)
                }
                lookingForEditText = input
                addTextWatchListenerTo(input, "LookingFor")
            }
            8 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                // Makes About Me a multi-line input for longer text.
                input.setInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE)
                input.setSingleLine(false)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "About Me"
                if (updatedUser.aboutMe != "") {
                    input.setText(updatedUser.aboutMe)
                }
                aboutMeEditText = input
                addTextWatchListenerTo(input, "AboutMe")
            }
            9 -> {
                val rowView : View =  inflater.inflate(R.layout.section_title_row, container, false)
                val labelTitle : TextView = rowView.findViewById(R.id.section_title)
                labelTitle.text = "Private Info:"
                return rowView
            }
            10 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Email"
                if (updatedUser.email != "") {
                    input.setText(updatedUser.email)
                }
                emailEditText = input
                addTextWatchListenerTo(input, "Email")
            }
            11 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                // Gender is chosen in a dialog. The dialog fragment gets this input and
                // updatedUser, and no watcher is attached here.
                input.setFocusable(false)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Gender"
                if (updatedUser.sex != "") {
                    input.setText(updatedUser.sex)
                }
                genderEditText = input
                input.setOnClickListener {
                    clearEditTextFocus()
                    showGenderDialog()
                }
            }
            12 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Phone"
                if (updatedUser.phone != "") {
                    input.setText(updatedUser.phone)
                }
                phoneEditText = input
                addTextWatchListenerTo(input, "Phone")
            }
            13 -> {
                val input : EditText = view.findViewById(R.id.text_input)
                // Birthdate is set through the date picker fragment, which is handed this input
                // and updatedUser.
                input.setFocusable(false)
                val labelTitle : TextInputLayout = view.findViewById(R.id.text_label_title)
                labelTitle.hint = "Birthdate"
                if (updatedUser.dateOfBirth != "") {
                    input.setText(updatedUser.dateOfBirth)
                }
                birthdateEditText = input
                input.setOnClickListener {
                    clearEditTextFocus()
                    showDateDialog()
                }
            }
            14 -> {
                view = inflater.inflate(R.layout.hide_age_switch_row, container, false)
                val switchButton : Switch = view.findViewById(R.id.hideAgeSwitch)
                // The switch state comes from updatedUser before the listener is set, so this
                // initial value is not reported back as a change.
                switchButton.isChecked = updatedUser.hideAge
                switchButton.setOnCheckedChangeListener { _, isChecked ->
                    handleSwitchChange(isChecked)
                }
                hideAgeSwitch = switchButton
            }
        }
        return view
    }

    /**
     * The hide-age flag is written straight to the working copy, with no step needed to confirm
     * it.
     */
    fun handleSwitchChange(isChecked: Boolean) {
        updatedUser.hideAge = isChecked
    }

    /**
     * Uses the birthdate input stored by the last build of row 13. If that row was never built, a
     * null reference is passed.
     */
    fun showDateDialog() {
        val newFragment = DatePickerFragment(mainActivity, birthdateEditText, updatedUser)
        newFragment.show(mainActivity.supportFragmentManager, "datePicker")
    }

    fun showGenderDialog() {
        val newFragment = GenderPickerFragment(mainActivity, genderEditText, updatedUser)
        newFragment.show(mainActivity.supportFragmentManager, "genderPicker")
    }

    /**
     * When a country is picked, its name goes into both the visible input and updatedUser.country,
     * then the dialog is closed. The code, dial code and flag values from the picker are ignored.
     */
    fun showCountryDialog() {
        val countryPicker : CountryPicker =  CountryPicker.newInstance("Select Country");// dialog title
        countryPicker.setListener(CountryPickerListener{ name, code, dialCode, flagDrawableResID ->
            countryEditText?.setText(name)
            updatedUser.country = name
            countryPicker.dismiss();
        });
        countryPicker.show(mainActivity.supportFragmentManager, "countryPicker");
    }

    /**
     * `toField` must be one of the keys that updateField matches, or edits to this input are
     * dropped.
     */
    fun addTextWatchListenerTo(editTextView: EditText, toField: String) {
        // Kept per field so that clearListerners can remove it.
        textWatchers[editTextView] = object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Runs after every edit, so typing "Ann" sets the field to "A", then "An", then
                // "Ann". Clearing the input stores an empty string.
                updateField(toField, editable.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        editTextView.addTextChangedListener(textWatchers[editTextView])
    }

    /**
     * Maps a field key to its property on updatedUser. Country, gender, birthdate and hide-age are
     * not listed because their rows set them through pickers or the switch. An unknown key does
     * nothing.
     */
    fun updateField(toField: String, newVal: String) {
        when(toField){
            "FirstName" -> {
                updatedUser.firstName = newVal
            }
            "LastName" -> {
                updatedUser.lastName = newVal
            }
            "Profession" -> {
                updatedUser.profession = newVal
            }
            "City" -> {
                updatedUser.city = newVal
            }
            "LookingFor" -> {
                updatedUser.lookingFor = newVal
            }
            "AboutMe" -> {
                updatedUser.aboutMe = newVal
            }
            "Email" -> {
                updatedUser.email = newVal
            }
            "Phone" -> {
                updatedUser.phone = newVal
            }

        }
    }


    /**
     * Clears focus from the text inputs and the switch before a picker dialog opens.
     */
    fun clearEditTextFocus() {
        firstNameEditText?.clearFocus()
        lastNameEditText?.clearFocus()
        professionEditText?.clearFocus()
        cityEditText?.clearFocus()
        lookingForEditText?.clearFocus()
        aboutMeEditText?.clearFocus()
        emailEditText?.clearFocus()
        phoneEditText?.clearFocus()
        hideAgeSwitch?.clearFocus()
    }

    /**
     * Removes only the watcher attached to the input each field currently references. Watchers on
     * inputs from earlier builds of a row stay in the map and on those views.
     */
    fun clearListerners(){
        firstNameEditText?.removeTextChangedListener(textWatchers[firstNameEditText])
        lastNameEditText?.removeTextChangedListener(textWatchers[lastNameEditText])
        professionEditText?.removeTextChangedListener(textWatchers[professionEditText])
        cityEditText?.removeTextChangedListener(textWatchers[cityEditText])
        lookingForEditText?.removeTextChangedListener(textWatchers[lookingForEditText])
        aboutMeEditText?.removeTextChangedListener(textWatchers[aboutMeEditText])
        emailEditText?.removeTextChangedListener(textWatchers[emailEditText])
        phoneEditText?.removeTextChangedListener(textWatchers[phoneEditText])
    }

}
