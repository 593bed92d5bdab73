/*
 * Lets the signed-in user edit a working copy of Shared.currentUser and then store the changes in
 * Firestore, uploading a newly picked photo to Firebase Storage first. onCreate fills each input
 * from the copy and wires text watchers, picker fragments and the country dialog so every edit
 * writes back into that copy. On save, the copy is compared with Shared.currentUser. No change
 * closes the screen, a picked image goes through compression, Helper.scanImage, upload and an
 * imageCollection update before saveUserToDatabase, and a detail-only change goes straight to
 * saveUserToDatabase. While work runs, inputs are blocked under a dim overlay; success copies the
 * edits into Shared.currentUser and finishes, and failure shows a message and restores input after
 * two seconds.
 */
package com.alvomex.merosathi.ui.editProfile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.DatePickerFragment
import com.alvomex.merosathi.model.GenderPickerFragment
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.LookingForPickerFragment
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.iceteck.silicompressorr.SiliCompressor
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.ybs.countrypicker.CountryPicker
import com.ybs.countrypicker.CountryPickerListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class EditProfileActivity : AppCompatActivity() {

    /**
     * Decoded photo from the album picker, null until one is picked;
     * updateProfileImageButtonClicked sets it together with newBitMapFilePath and imageWasUpdated.
     */
    var newBitMap: Bitmap? = null
    /**
     * Path of the picked file; uploadImage compresses from this path rather than from newBitMap,
     * so the two must describe the same image.
     */
    var newBitMapFilePath: String = ""
    var saveButton: FloatingActionButton? = null
    var cancelButton: FloatingActionButton? = null
    var imageUpdateButton: View? = null
    /**
     * Set when a photo is picked and not cleared anywhere in this class, so cancel and save treat
     * the image as changed from then on.
     */
    var imageWasUpdated: Boolean = false
    /**
     * Recomputed at the start of every save; the scan status callback in uploadImage reads it to
     * decide whether the details still need saving after the image step.
     */
    var userDetailWasUpdated: Boolean = false

    var imageView: ImageView? = null
    var firstNameEditText: EditText? = null
    var lastNameEditText: EditText? = null
    var professionEditText: EditText? = null
    var countryEditText: EditText? = null
    var cityEditText: EditText? = null
    var lookingForEditText: EditText? = null
    var aboutMeEditText: EditText? = null
    var emailEditText: EditText? = null
    var genderEditText: EditText? = null
    var birthdateEditText: EditText? = null
    var phoneEditText: EditText? = null
    var hideAgeSwitch: Switch? = null
    var progressBar: ProgressBar? = null
    var sprite: Circle?= null
    var dimView: View? = null
    var titleTextView: TextView? = null

    /**
     * Working copy that every input writes into; Shared.currentUser stays untouched until a save
     * succeeds, which is what lets cancel and save detect changes with isSameAs.
     */
    val currentUser = MSUser()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)
        setContentView(R.layout.activity_edit_profile)
        // Starts the copy from the shared user so isSameAs reports no change until the user edits
        // something.
        currentUser.copyDetailsFrom(Shared.currentUser)
        // Fields this screen doesn't edit, so the save writes them back unchanged.
        currentUser.admin = Shared.currentUser.admin; currentUser.pushToken = Shared.currentUser.pushToken
        currentUser.badgeCount = Shared.currentUser.badgeCount; currentUser.a = Shared.currentUser.a
        saveButton = findViewById<FloatingActionButton>(R.id.save_edit_button)
        // The copy is read at click time, so whatever the inputs hold then is what gets compared
        // and stored.
        saveButton?.setOnClickListener { saveUserInfoFrom(currentUser) }
        cancelButton = findViewById<FloatingActionButton>(R.id.cancel_edit_button)
        cancelButton?.setOnClickListener { this.runOnUiThread {userWantsToCancel(currentUser)}}

        imageUpdateButton = findViewById<View>(R.id.update_image_button)
        imageUpdateButton?.setOnClickListener { updateProfileImageButtonClicked() }

        imageView = findViewById<ImageView>(R.id.edit_profile_image)
        // Shows the in-memory bitmap, the stored URL or a gradient, in that order of preference.
        imageView?.let { setImageForUser(it, currentUser) }
        imageView?.setOnClickListener { updateProfileImageButtonClicked() }

        firstNameEditText = findViewById<EditText>(R.id.firstname_edit_text)
        // Empty values are skipped, leaving the field's layout text in place.
        if (currentUser.firstName != "") firstNameEditText?.setText(currentUser.firstName)
        // The watcher is added after setText, so filling the field from the copy does not fire it;
        // from then on each change writes the whole text into the copy.
        firstNameEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentUser.firstName = s.toString()
            }
        })

        lastNameEditText = findViewById<EditText>(R.id.lastname_edit_text)
        if (currentUser.lastName != "") lastNameEditText?.setText(currentUser.lastName)
        lastNameEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentUser.lastName = s.toString()
            }
        })



        professionEditText = findViewById<EditText>(R.id.professon_edit_text)
        if (currentUser.profession != "") professionEditText?.setText(currentUser.profession)

        professionEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentUser.profession = s.toString()
            }
        })

        countryEditText = findViewById<EditText>(R.id.country_edit_text)
        if (currentUser.country != "") countryEditText?.setText(currentUser.country)

        // Country is never typed: a click drops focus from the text fields and opens the picker,
        // whose listener sets both this field and the copy.
        countryEditText?.setOnClickListener {
            clearEditTextFocus()
            showCountryDialog()
        }

        cityEditText = findViewById<EditText>(R.id.city_edit_text)
        if (currentUser.city != "") cityEditText?.setText(currentUser.city)

        cityEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentUser.city = s.toString()
            }
        })

        lookingForEditText = findViewById<EditText>(R.id.lookingfor_edit_text)
        if (currentUser.lookingFor != "") lookingForEditText?.setText(currentUser.lookingFor)

        lookingForEditText?.setOnClickListener {
            clearEditTextFocus()
            // The fragment receives the field and the working copy, so the choice it makes can
            // reach both without this activity doing anything further.
            LookingForPickerFragment(this, lookingForEditText, this.currentUser)
                .show(supportFragmentManager, "lookingForPicker")
        }

        aboutMeEditText = findViewById<EditText>(R.id.aboutme_edit_text)
        if (currentUser.aboutMe != "") aboutMeEditText?.setText(currentUser.aboutMe)
        aboutMeEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentUser.aboutMe = s.toString()
            }
        })

        emailEditText = findViewById<EditText>(R.id.email_edit_text)
        if (currentUser.email != "") emailEditText?.setText(currentUser.email)
        emailEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentUser.email = s.toString()
            }
        })

        genderEditText = findViewById<EditText>(R.id.gender_edit_text)
        if (currentUser.sex != "") genderEditText?.setText(currentUser.sex)
        genderEditText?.setOnClickListener {
            clearEditTextFocus()
            // Same pattern as the looking-for picker: the fragment gets the field and the copy.
            GenderPickerFragment(this, genderEditText, this.currentUser)
                .show(supportFragmentManager, "genderPicker")
        }

        birthdateEditText = findViewById<EditText>(R.id.birthdate_edit_text)
        if (currentUser.dateOfBirth != "") birthdateEditText?.setText(currentUser.dateOfBirth)
        birthdateEditText?.setOnClickListener {
            clearEditTextFocus()
            // Birthdate is also picker-driven; the fragment gets the field and the copy.
            DatePickerFragment(this, birthdateEditText, this.currentUser)
                .show(supportFragmentManager,"datePicker")

        }

        phoneEditText = findViewById<EditText>(R.id.phone_edit_text)
        if (currentUser.phone != "") phoneEditText?.setText(currentUser.phone)
        phoneEditText?.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentUser.phone = s.toString()
            }
        })

        hideAgeSwitch = findViewById<Switch>(R.id.hideAgeSwitch)
        hideAgeSwitch?.isChecked = currentUser.hideAge
        // Each toggle writes hideAge straight into the copy, so it counts as a change for
        // isSameAs.
        hideAgeSwitch?.setOnCheckedChangeListener { _, isChecked ->  currentUser.hideAge = isChecked }

        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // SpinKit Circle serves as the spinner drawable; the bar stays hidden until an upload or
        // save starts.
        sprite = Circle()
        progressBar?.indeterminateDrawable = sprite
        progressBar?.visibility = View.INVISIBLE

        dimView = findViewById<View>(R.id.dimView)
        // The dim overlay and the status label start hidden; uploadImage shows them and the
        // success and failure paths hide them again.
        dimView?.visibility = View.INVISIBLE

        titleTextView = findViewById<TextView>(R.id.savingLabel)
        titleTextView?.visibility = View.INVISIBLE

        // update field name field from date of first- last update
        updateFirstLastNameField()
    }

    /**
     * Helper.timeLeftForFirstLastFieldEnabled gives the days left; a positive value disables both
     * name fields and shows a label, e.g. 3 gives "Name locked for 3 days". Zero or less only
     * hides the label and does not enable the fields; toggleButtonUserInteractions(true) enables
     * them before calling this.
     */
    fun updateFirstLastNameField() {
        val daysToGo = Helper.timeLeftForFirstLastFieldEnabled()
        val label = findViewById<TextView>(R.id.name_change_days_left)
        if (daysToGo > 0) {
            firstNameEditText?.isEnabled = false
            lastNameEditText?.isEnabled = false
            label.text = "Name locked for $daysToGo days"
            label.visibility = View.VISIBLE

        } else {
            label.visibility = View.GONE
        }
    }

    fun userWantsToCancel(user: MSUser) {
        // With unchanged details and no picked photo there is nothing to lose, so the screen
        // closes without asking.
        if (Shared.currentUser.isSameAs(user) && !imageWasUpdated) {
            Log.d("Saving", "No Change")
            finish()
            return
        }
        // Continue editing only dismisses the dialog, while Cancel changes finishes and drops the
        // copy, leaving Shared.currentUser as it was.
        MaterialDialog(this).show {
            cornerRadius(16f)
            title(null, "You have some unsaved changes. Do you want to cancel changes?")
            // The labels are HTML so each shows in its own font color; FROM_HTML_MODE_LEGACY
            // parses the font tag.
            negativeButton(null, HtmlCompat.fromHtml("<font color='#44D81B'>Continue editing</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)) {
                this.dismiss()
            }
            positiveButton(null, HtmlCompat.fromHtml("<font color='#B7391F'>Cancel changes</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)) {
                dismiss()
                finish()
            }
        }
    }

    /**
     * Three outcomes: nothing changed closes the screen, a picked image goes to uploadImage, which
     * saves the details later as well, and a detail-only change is saved with no new URL.
     */
    fun saveUserInfoFrom(user: MSUser) {
        userDetailWasUpdated = !Shared.currentUser.isSameAs(user)
        if (!userDetailWasUpdated && !(this.imageWasUpdated) ) {
            Log.d("Saving", "No Change")
            finish()
            return
        }

        // The field is copied into a local so the null check can smart-cast it for the call below.
        val newBitMap = this.newBitMap

        if (this.imageWasUpdated && newBitMap != null) {
            // The full-size bitmap goes on the copy first; after a successful upload uploadImage
            // replaces it with the compressed one.
            user.profileImage = newBitMap
            uploadImage(user)
        } else if (userDetailWasUpdated){
            saveUserToDatabase(null, user)
        } else {
            // Reached when imageWasUpdated is true but newBitMap is null, e.g. when decoding the
            // picked file returned null and no details changed.
            finish()
        }

        // Logged as soon as the asynchronous upload or save has started, not when it finishes.
        Log.d("Saving", "Change and save")
    }

    /**
     * While an upload or save runs, this blocks every input, including cancel and save, so the
     * working copy cannot change mid-save. Afterwards the name fields follow the name lock.
     */
    fun toggleButtonUserInteractions(enable: Boolean) {
        saveButton?.isEnabled = enable
        cancelButton?.isEnabled = enable
        firstNameEditText?.isEnabled = enable
        lastNameEditText?.isEnabled = enable
        professionEditText?.isEnabled = enable
        countryEditText?.isEnabled = enable
        cityEditText?.isEnabled = enable
        lookingForEditText?.isEnabled = enable
        aboutMeEditText?.isEnabled = enable
        emailEditText?.isEnabled = enable
        genderEditText?.isEnabled = enable
        birthdateEditText?.isEnabled = enable
        phoneEditText?.isEnabled = enable
        hideAgeSwitch?.isEnabled = enable
        imageView?.isEnabled = enable
        imageUpdateButton?.isEnabled = enable
        // Re-enabling keeps the name fields locked while the name lock runs.
        if (enable) updateFirstLastNameField()
    }

    /**
     * Shows the overlay and blocks input, compresses the picked file and passes it to
     * Helper.scanImage. The first callback uploads the image, records its URL in imageCollection
     * and then saves the user with that URL. The second gets a status text and either saves the
     * details without a new URL or shows the status and restores input.
     */
    fun uploadImage(user: MSUser) {

        titleTextView?.text = "Uploading image ..."
        titleTextView?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
        dimView?.visibility = View.VISIBLE
        dimView?.bringToFront()
        toggleButtonUserInteractions(false)
        // SiliCompressor works on the file path, so newBitMapFilePath decides which image is
        // processed.
        var compressor = SiliCompressor(this)
        // This compresses from the file path, so newBitMapFilePath must be set along with
        // newBitMap. The mutable copy goes to the scan, while compressedBitMap is what gets
        // encoded and stored.
        var compressedBitMap = compressor.getCompressBitmap(newBitMapFilePath)
        val bitmap = compressedBitMap.copy(compressedBitMap.config, true)
        Helper.scanImage(bitmap, {

            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference
            // A random UUID name keeps each upload from overwriting an earlier image under
            // profileImages.
            val imageName = UUID.randomUUID().toString()
            val imageRef = storageRef.child("profileImages/$imageName.jpg")

            // Get the data from the compressed bitmap as bytes
            var baos: ByteArrayOutputStream = ByteArrayOutputStream()
            baos.reset()
            // Quality 100 encodes the compressed bitmap's pixels as JPEG without lowering quality
            // further.
            compressedBitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val data = baos.toByteArray()


            val uploadTask = imageRef.putBytes(data)
            // Used for the upload and for fetching its URL: the overlay comes down and the inputs
            // come back, so the user can save again.
            val uploadFailed = OnFailureListener {
                titleTextView?.text = "Error uploading image, please try again later!"
                progressBar?.visibility = View.INVISIBLE
                // Timer tasks run on the timer's own thread, so the UI changes go through
                // runOnUiThread; after 2000 ms the overlay clears and input comes back.
                Timer("SavingUpdateError", false).schedule(object : TimerTask(){
                    override fun run() {
                        runOnUiThread {
                            titleTextView?.visibility = View.INVISIBLE
                            dimView?.visibility = View.INVISIBLE
                            toggleButtonUserInteractions(true)
                        }
                    }
                }, 2000)
            }
            // Only a successful upload moves on to fetching the download URL, and a failure at
            // either step goes to uploadFailed.
            uploadTask.addOnFailureListener(uploadFailed).addOnSuccessListener { taskSnapshot ->

                // Continue with the task to get the download URL
                imageRef.downloadUrl.addOnFailureListener(uploadFailed).addOnSuccessListener { uri ->

                    val downloadUrl = uri.toString()

                    // save url to database
                    val userId = Shared.currentUser.id
                    val db = FirebaseFirestore.getInstance()
                    // The document is keyed by the shared user's id and collects every URL
                    // uploaded for that user.
                    val docRef = db.collection("imageCollection").document(userId)
                    // arrayUnion adds the URL only if the array lacks it; set with merge creates
                    // the document on the first upload. The complete listener fires on success or
                    // failure, so the user document is saved either way.
                    docRef.set(hashMapOf("imageUrls" to FieldValue.arrayUnion(downloadUrl)), SetOptions.merge())
                        .addOnCompleteListener {
                            // The new URL is put at index 0 only when the cached list already
                            // holds URLs; an empty list stays empty.
                            if (Shared.currentUser.imageUrls.size > 0)  {
                                // add this image at the top
                                Shared.currentUser.imageUrls.add(0, downloadUrl)
                            }
                            // The compressed bitmap goes on the copy so that copyDetailsFrom later
                            // gives the shared user the same image that was stored.
                            user.profileImage = compressedBitMap
                            saveUserToDatabase(downloadUrl, user)
                        }
                }
            }
        }, {status ->
            if (userDetailWasUpdated) {
                // With changed details, the status is shown above a saving note and the details
                // are saved without a new URL.
                runOnUiThread { titleTextView?.text = "$status\nNow saving user details ..." }
                saveUserToDatabase(null, user)
            } else {
                // Without detail changes, the status stays up for two seconds and then input
                // returns, and the screen stays open.
                runOnUiThread {
                    titleTextView?.text = status
                    progressBar?.visibility = View.INVISIBLE
                }
                Timer("SavingUpdate", false).schedule(object : TimerTask(){
                    override fun run() {
                        runOnUiThread {
                            titleTextView?.visibility = View.INVISIBLE
                            dimView?.visibility = View.INVISIBLE
                            toggleButtonUserInteractions(true)
                        }
                    }
                }, 2000)
            }
        }) // scan image from here
    }

    /**
     * set() with merge writes this map over the user document, so fields that
     * getUserDataAsHashMap leaves out are kept. The document id comes from Shared.currentUser,
     * not from the edited copy.
     */
    fun saveUserToDatabase(newProfileImageUrl:String?, user: MSUser) {

        // The URL goes into both the map and the copy so the copy that later replaces
        // Shared.currentUser matches what was written.
        val data = user.getUserDataAsHashMap()
        if (newProfileImageUrl != null) {
            data["profileImageUrl"] = newProfileImageUrl
            user.profileImageUrl = newProfileImageUrl
        }

        val userId = Shared.currentUser.id
        val db = FirebaseFirestore.getInstance()
        // set with merge updates only the keys in the map and creates the document if it is
        // missing.
        db.collection("users").document(userId).set(data, SetOptions.merge())
            .addOnSuccessListener {
                this.runOnUiThread {
                    titleTextView?.text = "Saving complete!"
                    progressBar?.visibility = View.INVISIBLE
                    dimView?.visibility = View.INVISIBLE
                    titleTextView?.visibility = View.INVISIBLE
                    // Worked out before copyDetailsFrom, since afterwards the shared user and the
                    // copy always match.
                    val nameChanged = Shared.currentUser.firstName != user.firstName || Shared.currentUser.lastName != user.lastName
                    // From here other screens see the edits, and a later cancel or save compares
                    // against them.
                    Shared.currentUser.copyDetailsFrom(user)
                    // Only a save that changed the name restarts the name lock.
                    if (nameChanged) Helper.updateFirstLastNameTimeStamp()
                    finish()
                }
            } .addOnFailureListener {
                // Unlike the success path, this text change is not wrapped in runOnUiThread.
                titleTextView?.text = "Error saving data, please try again later!"
                this.runOnUiThread {
                    progressBar?.visibility = View.INVISIBLE
                }
                // Same two-second delay as the upload failure, so the message stays readable
                // before input comes back.
                Timer("SavingUpdateError", false).schedule(object : TimerTask(){
                    override fun run() {
                        runOnUiThread {
                            titleTextView?.visibility = View.INVISIBLE
                            dimView?.visibility = View.INVISIBLE
                            toggleButtonUserInteractions(true)
                        }
                    }
                }, 2000)
            }

    }

    /**
     * Opens the album picker with camera capture and a limit of one selected item; only the result
     * callback changes state.
     */
    fun updateProfileImageButtonClicked() {
        Album.image(this) // Image selection.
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
            .onResult(object : Action<java.util.ArrayList<AlbumFile>> {
                override fun onAction(result: java.util.ArrayList<AlbumFile>) {
                    // An empty result leaves the current image and flags as they were.
                    if (result.size == 0) return
                    val path =  result.get(0).getPath()
                    if (contentResolver == null) return
                    // A file URI lets contentResolver open the picked path; if decodeStream
                    // returns null, the view is cleared and newBitMap becomes null while
                    // imageWasUpdated is still set.
                    val uri: Uri = Uri.fromFile(File(path))
                    val bitmap =
                        BitmapFactory.decodeStream(contentResolver.openInputStream(uri))
                    imageView?.setImageBitmap(bitmap)
                    newBitMap = bitmap
                    newBitMapFilePath = path
                    imageWasUpdated = true
                }
            })
            .onCancel(object : Action<String> {
                override fun onAction(result: String) {
                    // The user canceled the operation.
                }
            })
            .start()

    }

    /**
     * The in-memory bitmap wins, then the stored URL loaded by Glide with the application context,
     * then a gradient; an empty URL or a null context falls through to the gradient.
     */
    fun setImageForUser(imageView: ImageView, user: MSUser) {
        if (user.profileImage != null) {
            imageView.setImageBitmap(user.profileImage)
        } else {
            val context = MeroSathiApplication.getContext()
            if (user.profileImageUrl != "" && context != null) {
                Glide.with(context).load(user.profileImageUrl).into(imageView)
            } else {
                setGradientForUser(imageView, user)
            }
        }
    }

    /**
     * Two colors with channels drawn from 0 to 255 inclusive are made only when the model has
     * none, and they are kept on it so the same model gives the same gradient on later calls.
     */
    fun setGradientForUser(imageView: ImageView, model: MSUser) {
        if (model.colorIntarray == null) {
            model.colorIntarray = intArrayOf(
                Color.rgb((0..255).random(), (0..255).random(), (0..255).random()),
                Color.rgb(
                    (0..255).random(),
                    (0..255).random(),
                    (0..255).random()
                )
            )
        }

        val gd =
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, model.colorIntarray)
        imageView.setImageDrawable(gd)
    }

    fun showCountryDialog() {
        // The listener writes the chosen name into both the field and the copy, then closes the
        // picker.
        val picker = CountryPicker.newInstance("Select Country")
        picker
            ?.setListener(CountryPickerListener { name, _, _, _ ->
                countryEditText?.setText(name)
                currentUser.country = name
                picker.dismiss()
            })

        picker.show(supportFragmentManager, "countryPicker")

    }

    /**
     * Runs before a picker opens so no text field keeps focus; the picker-driven country, gender
     * and birthdate fields are not cleared here.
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

}
