/*
 * Runs the sign-up form that a new user fills in, then saves the profile under the signed-in
 * Firebase user. onCreate binds every field, picker dialogs fill the click-only fields, and the
 * submit button drives the rest. Submit locks the form and shows a dimmed spinner before
 * verifyUserData checks the inputs. On a pass, collectUserDetails copies the field text onto the
 * shared Shared.currentUser, and registerUserToDatabase takes a path with or without a profile
 * photo. The save fetches a push token first, then writes one document in the users collection;
 * success resets the shared user, broadcasts and finishes, while failure unlocks the form and
 * shows an error dialog.
 */
package com.alvomex.merosathi.ui.loginRegister

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.DatePickerFragment
import com.alvomex.merosathi.model.GenderPickerFragment
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.LookingForPickerFragment
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.storage.FirebaseStorage
import com.iceteck.silicompressorr.SiliCompressor
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.ybs.countrypicker.CountryPicker

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList

import unnamed.Constants

class RegisterFormActivity: AppCompatActivity() {

    /**
     * Views are looked up in the setUp methods called from onCreate, so they are null before that,
     * and every access uses a safe call.
     */
    var firstNameEditText: EditText? = null
    var lastNameEditText: EditText? = null
    var professionEditText: EditText? = null
    var countryEditText: EditText? = null
    var cityEditText: EditText? = null
    var lookingForEditText: EditText? = null
    var genderEditText: EditText? = null
    var birthdateEditText: EditText? = null
    var phoneEditText: EditText? = null
    var imageView: ImageView? = null
    var imageUpdateButton: View? = null
    var btnSubmit: FloatingActionButton? = null
    var progressBar: ProgressBar? = null
    var sprite: Circle? = null
    var dimView: View? = null
    var titleTextView: TextView? = null
    /**
     * Path of the picked photo, empty until the picker returns one;
     * upLoadImageAndSaveUserDetailsToDatabase compresses from this path rather than from
     * newBitMap.
     */
    var newBitMapFilePath = ""
    /**
     * Full-size bitmap of the picked photo; null means no photo was chosen, which sends
     * registerUserToDatabase down the save-without-image path.
     */
    var newBitMap: Bitmap?= null

    // Android Lifecycle Callbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)
        setContentView(R.layout.register_form)
        // Each setUp call finds its view and attaches its listeners, and all of them finish before
        // any click can reach a handler, so the handlers can rely on the fields being bound.
        setUpFirstName()
        setUpLastName()
        setUpProfession()
        setUpCountry()
        setUpCity()
        setUpLookingFor()
        setUpGender()
        setUpBirthdate()
        setUpPhone()
        setUpImageView()
        setUpImageUpdateButton()
        setUpProgressBarWithSpinner()
        setUpSubmitButton()
    }

    /**
     * The flags are applied in onStart rather than onCreate so they are set again each time the
     * screen becomes visible, for example after returning from the photo picker or the camera.
     */
    override fun onStart() {
        super.onStart()
        // Hide the navigation bar in sticky immersive mode
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onBackPressed() {
        //Disable back pressed during registration
    }

    // Setup Views

    fun setUpFirstName() {
        // The first name, last name, profession, city and phone fields attach TextWatchers with
        // empty bodies, so typing has no side effect; their values are read only at submit.
        firstNameEditText = findViewById(R.id.firstname_edit_text)
        firstNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setUpLastName() {
        lastNameEditText = findViewById(R.id.lastname_edit_text)
        lastNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setUpProfession() {
        professionEditText = findViewById(R.id.professon_edit_text)
        professionEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setUpCountry() {
        countryEditText = findViewById(R.id.country_edit_text)
        // Country is filled only through the picker dialog; its text is later checked for
        // emptiness and copied to the user by collectUserDetails.
        countryEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clearEditTextFocus()
                showCountryDialog()
            }
        })
    }

    fun setUpCity() {
        cityEditText = findViewById(R.id.city_edit_text)
        cityEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setUpLookingFor() {
        lookingForEditText = findViewById(R.id.lookingfor_edit_text)
        lookingForEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clearEditTextFocus()
                // The fragment receives this field and the shared user; at submit,
                // collectUserDetails reads lookingFor back from this field's text.
                LookingForPickerFragment(this@RegisterFormActivity, lookingForEditText, Shared.currentUser)
                    .show(supportFragmentManager, "lookingForPicker")
            }
        })
    }

    fun setUpGender() {
        genderEditText = findViewById(R.id.gender_edit_text)
        genderEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clearEditTextFocus()
                // The gender chosen here is read back from the field's text at submit and stored
                // on the user as sex.
                GenderPickerFragment(this@RegisterFormActivity, genderEditText, Shared.currentUser)
                    .show(supportFragmentManager, "genderPicker")
            }
        })
    }

    fun setUpBirthdate() {
        birthdateEditText = findViewById(R.id.birthdate_edit_text)
        birthdateEditText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clearEditTextFocus()
                // collectUserDetails never copies the birthdate text, so the saved dateOfBirth is
                // whatever Shared.currentUser holds when saverUserDetailsToDataBase formats it.
                DatePickerFragment(this@RegisterFormActivity, birthdateEditText, Shared.currentUser)
                    .show(supportFragmentManager, "datePicker")
            }
        })
    }

    fun setUpPhone() {
        phoneEditText = findViewById(R.id.phone_edit_text)
        phoneEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setUpImageView() {
        imageView = findViewById(R.id.edit_profile_image)
        // The profile image and the separate update button both open the same photo picker.
        imageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                updateProfileImageButtonClicked()
            }
        })
    }

    fun setUpImageUpdateButton() {
        imageUpdateButton = findViewById(R.id.update_image_button)
        imageUpdateButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                updateProfileImageButtonClicked()
            }
        })
    }

    fun setUpProgressBarWithSpinner() {
        progressBar = findViewById(R.id.progressBar)
        // The Circle sprite replaces the bar's default indeterminate drawable; the bar, dim view
        // and saving label all start hidden and are shown and hidden together by showSpinner and
        // dismissSpinner.
        sprite = Circle()
        progressBar?.setIndeterminateDrawable(sprite)
        progressBar?.visibility = View.INVISIBLE
        dimView = findViewById(R.id.dimView)
        dimView?.visibility = View.INVISIBLE
        titleTextView = findViewById(R.id.savingLabel)
        titleTextView?.visibility = View.INVISIBLE
    }

    fun showCountryDialog() {
        val picker = CountryPicker.newInstance("Select Country")

        // The listener shows the chosen name in the field, stores it on the shared user and in
        // preferences, then closes the picker itself.
        picker?.setListener { name, code, dialCode, flagDrawableResId ->
            countryEditText?.setText(name)
            // One country name is rewritten to a longer form on the shared user; every other name
            // is stored as given.
            Shared.currentUser.country = if (name == "South Korea") "Korea, Republic of South Korea" else name
            // The name and the flag resource id are each saved with commit, which writes
            // synchronously, in a preferences file whose name is the same constant as its key.
            MeroSathiApplication.getContext().getSharedPreferences(Constants.HSCountryNameUserDefault, Context.MODE_PRIVATE)?.edit()?.putString(Constants.HSCountryNameUserDefault, name)?.commit()
            MeroSathiApplication.getContext().getSharedPreferences(Constants.HSCountryFlagIdUserDefault, Context.MODE_PRIVATE)?.edit()?.putInt(Constants.HSCountryFlagIdUserDefault, flagDrawableResId)?.commit()
            picker.dismiss()
        }
        picker.show(supportFragmentManager, "countryPicker");
    }

    fun clearEditTextFocus() {
        // Only the typed fields are listed; this runs before every picker dialog opens, so none of
        // them keeps focus behind the dialog.
        firstNameEditText?.clearFocus()
        lastNameEditText?.clearFocus()
        professionEditText?.clearFocus()
        cityEditText?.clearFocus()
        phoneEditText?.clearFocus()
        imageView?.clearFocus()
    }

    fun setUpSubmitButton() {
        btnSubmit = findViewById(R.id.btnSubmit)
        btnSubmit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The form is locked and the overlay shown before validation, so a failed check
                // must undo both, as the else branch does; on a pass they stay until the save
                // succeeds or fails.
                toggleButtonUserInteractions(false)
                showSpinner()
                //Verify
                if (verifyUserData()) {
                    // This must run before registerUserToDatabase, because the save reads every
                    // value from Shared.currentUser, not from the views.
                    collectUserDetails()
                    registerUserToDatabase()
                } else {
                    toggleButtonUserInteractions(true)
                    dismissSpinner()
                }
            }
        })
    }

    // Button Manipulation

    fun showSpinner() {
        progressBar?.visibility = View.VISIBLE
        dimView?.visibility = View.VISIBLE
        titleTextView?.visibility = View.VISIBLE
        // bringToFront raises the dim view above its siblings so that it covers the form while the
        // save runs.
        dimView?.bringToFront()
    }

    fun dismissSpinner() {
        progressBar?.visibility = View.INVISIBLE
        dimView?.visibility = View.INVISIBLE
        titleTextView?.visibility = View.INVISIBLE
    }

    fun toggleButtonUserInteractions(enable: Boolean) {
        // Covers every input, both image controls and the submit button, so the fields, pickers
        // and submit cannot be used while a save is in progress.
        professionEditText?.isEnabled = enable
        firstNameEditText?.isEnabled = enable
        lastNameEditText?.isEnabled = enable
        countryEditText?.isEnabled = enable
        cityEditText?.isEnabled = enable
        lookingForEditText?.isEnabled = enable
        genderEditText?.isEnabled = enable
        birthdateEditText?.isEnabled = enable
        phoneEditText?.isEnabled = enable
        imageView?.isEnabled = enable
        btnSubmit?.isEnabled = enable
        imageUpdateButton?.isEnabled = enable
    }

    // User InputData

    fun updateProfileImageButtonClicked() {
        // multipleChoice with selectCount(1) allows at most one photo, camera(true) also offers
        // taking a new one, and the grid shows three columns.
        Album.image(this)
            .multipleChoice()
            .camera(true)
            .columnCount(3)
            .selectCount(1)
            .widget(
                Widget.newDarkBuilder(this)
                    .navigationBarColor(Color.BLACK)
                    .toolBarColor(Color.BLACK)
                    .mediaItemCheckSelector(Color.BLACK, Color.GREEN)
                    .title("Photos")
                    .build()
            )
            .onResult(object : Action<ArrayList<AlbumFile>>{
                override fun onAction(result: ArrayList<AlbumFile>) {
                    // An empty result returns early, leaving any earlier photo and path in place.
                    if (result.size == 0) return
                    val path = result.get(0).getPath()

                    if (contentResolver == null) return
                    // The picker gives a file path, which is wrapped in a file Uri so the content
                    // resolver can open it; the bitmap is decoded at full size, and the path is
                    // kept for the compressor.
                    val fileUri = Uri.fromFile(File(path))
                    val bitMap = BitmapFactory.decodeStream(contentResolver.openInputStream(fileUri))

                    imageView?.setImageBitmap(bitMap)
                    newBitMap = bitMap
                    newBitMapFilePath = path
                }
            })
            .onCancel { }
            .start()
    }

    fun verifyUserData(): Boolean {
        // Check User Data
        var error = ""
        var isAllGood = true
        // Each name check is an else-if chain, so only the first failing rule is reported: "A1"
        // reports numbers before its length, while "Al" reports that it is too short.
        val firstName = firstNameEditText?.text.toString()

        if (firstName == "") {
            error += "First name can not be empty!\n"
            isAllGood = false
        } else if (firstName.matches(Regex(".*\\d+.*"))) {
            error += "First name can not have numbers!\n"
            isAllGood = false
        } else if (firstName.length < 3) {
            error += "First name is too short!\n"
            isAllGood = false
        }

        // Last name has no length rule, so a single letter passes.
        val lastName = lastNameEditText?.text.toString()
        if (lastName == "") {
            error += "Last name can not be empty!\n"
            isAllGood = false
        } else if (lastName.matches(Regex(".*\\d+.*"))) {
            error += "Last name can not have numbers!\n"
            isAllGood = false
        }

        // Profession, city and phone are not validated and may be empty.
        val country = countryEditText?.text.toString()
        if (country == "") {
            error += "Country field can not be empty!\n"
            isAllGood = false
        }

        val lookingFor = lookingForEditText?.text.toString()
        if (lookingFor == "") {
            error += "Looking for field can not be empty!\n"
            isAllGood = false
        }

        val gender = genderEditText?.text.toString()
        if (gender == "") {
            error += "Gender field can not be empty!\n"
            isAllGood = false
        }

        val birthDate = birthdateEditText?.text.toString()
        if (birthDate == "") {
            error += "Birthdate field can not be empty!\n"
            isAllGood = false
        }

        // Every failed rule appends a line and clears isAllGood, so the dialog appears exactly
        // when false is returned and lists all failing fields at once.
        if (error != "") {
            // Show Error Message
            val dialog = MaterialDialog(this)
            dialog.cornerRadius(16F)
            dialog.title(text = "Invalid input")
            dialog.message(text = error)
            dialog.show()
        }
        return isAllGood
    }

    fun collectUserDetails() {
        // Copies the text of every field except the birthdate onto the shared user, which the save
        // then reads.
        val firstName = firstNameEditText?.text.toString()
        Shared.currentUser.firstName = firstName
        val lastName = lastNameEditText?.text.toString()
        Shared.currentUser.lastName = lastName
        val profession = professionEditText?.text.toString()
        Shared.currentUser.profession = profession
        val country = countryEditText?.text.toString()
        Shared.currentUser.country = country
        val city = cityEditText?.text.toString()
        Shared.currentUser.city = city
        val lookingFor = lookingForEditText?.text.toString()
        Shared.currentUser.lookingFor = lookingFor
        val gender = genderEditText?.text.toString()
        Shared.currentUser.sex = gender
        val phone = phoneEditText?.text.toString()
        Shared.currentUser.phone = phone
    }

    // Database

    fun registerUserToDatabase() {
        // A null newBitMap means no photo was picked, so the save runs directly; otherwise the
        // bitmap is also set on the shared user before the upload path runs.
        if (newBitMap == null) {
            saverUserDetailsToDataBase()
        } else {
            Shared.currentUser.profileImage = newBitMap
            upLoadImageAndSaveUserDetailsToDatabase()
        }
    }

    fun upLoadImageAndSaveUserDetailsToDatabase() {
        val compressor = SiliCompressor(this)
        // Compresses from the stored file path; the mutable copy with the same config goes to the
        // scan, while the compressed original is what gets uploaded.
        val compressedBitMap = compressor.getCompressBitmap(newBitMapFilePath)
        val bitMap = compressedBitMap.copy(compressedBitMap.config, true)
        // scanImage answers on a background thread, so both outcomes run on the UI thread. A passed
        // scan uploads and saves with the download URL (UploadProfileImage); a failed scan skips
        // the photo and saves the rest (ScanFailureHandler).
        Helper.scanImage(bitMap, {
            runOnUiThread { UploadProfileImage(this, compressedBitMap)() }
        }, { message ->
            runOnUiThread { ScanFailureHandler(this)(message) }
        })
    }

    fun getTokenAndFinishRegistration(completion: (String) -> Unit) {
        // The completion always receives a string: the token on success, or an empty string when
        // the task fails, so the save goes ahead without a push token.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult?> {
            override fun onComplete(task: Task<InstanceIdResult?>) {
                if (!task.isSuccessful) {
                        completion.invoke("")
                        return
                    }
                    // If the result is null, the safe call makes token null, and toString turns it
                    // into the text "null".
                    completion.invoke(task.getResult()?.token.toString())
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                completion.invoke("")
            }
        })
    }

    fun saverUserDetailsToDataBase() {

        getTokenAndFinishRegistration {
            // The map is built inside the callback so that pushToken holds the fetched token;
            // profileImageUrl and imageUrls are taken from the shared user as they stand at this
            // point.
            val userDetails = hashMapOf(
                "firstName" to Shared.currentUser.firstName,
                "lastName" to Shared.currentUser.lastName,
                "profession" to Shared.currentUser.profession,
                "dateOfBirth" to Helper.formatDate(Shared.currentUser.dateOfBirth),
                "country" to Shared.currentUser.country,
                "sex" to Shared.currentUser.sex,
                "city" to Shared.currentUser.city,
                "lookingFor" to Shared.currentUser.lookingFor,
                "phone" to Shared.currentUser.phone,
                "profileImageUrl" to Shared.currentUser.profileImageUrl,
                "imageUrls" to Shared.currentUser.imageUrls,
                // The home queries match rId, drawn in 0..20 as MSUser.getUserDataAsHashMap does.
                "rId" to (0..20).random(),
                "Account creation date" to FieldValue.serverTimestamp(),
                "pushToken" to it)

            // With no signed-in Firebase user, the let body is skipped and nothing is written.
            FirebaseAuth.getInstance().currentUser?.let {
                // set without merge replaces the whole document at the user's uid, so a later
                // submit overwrites the earlier one.
                FirebaseFirestore.getInstance().collection("users").document(it.uid).set(userDetails)
                    .addOnSuccessListener {
                        // Home hears didRegisterNewUser and, with the in-memory user cleared, loads
                        // the saved profile and starts the session. Finishing is the only way out
                        // of this screen, because back presses are ignored.
                        Shared.currentUser = MSUser()
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.didRegisterNewUser))
                        finish()
                    }
                    .addOnFailureListener { e ->
                        toggleButtonUserInteractions(true)
                        // Re-enabling the form and hiding the overlay lets the user retry submit;
                        // the Firestore error's localized text is shown as given.
                        dismissSpinner()
                        val dialog = MaterialDialog(this)
                        dialog.cornerRadius(16F)
                        dialog.title(text = "Registration Failed")
                        dialog.message(text = e.localizedMessage)
                        dialog.show()
                    }
            }
        }
    }
}
