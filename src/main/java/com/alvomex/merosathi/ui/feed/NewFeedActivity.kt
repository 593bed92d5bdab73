/*
 * Lets the user pick one photo, add a caption and post it as a new feed item. onCreate binds the
 * views and then checks storage permission, which opens the image picker either at once or after
 * the permission result; the picked image is compressed into picBitmap and previewed. The upload
 * button sends a copy of that bitmap to Helper.scanImage; if it passes, the JPEG bytes go to
 * Firebase Storage, and the success listener records the download URL in the user's
 * imageCollection document, then calls Helper.addNewPicAsNewFeed. Cancelling the picker, a failed
 * upload and a finished post all close the activity.
 */
package com.alvomex.merosathi.ui.feed

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.PhotoManager
import com.alvomex.merosathi.model.Shared
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.iceteck.silicompressorr.SiliCompressor
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import unnamed.Constants
import java.io.ByteArrayOutputStream
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule

class NewFeedActivity :AppCompatActivity() {
    /**
     * Request code for the storage permission dialog; onRequestPermissionsResult reacts only when
     * the returned code equals this value.
     */
    val PERMISSIONS_STORAGE: Int = 200
    var progressBar : ProgressBar? = null
    var sprite : Circle? = null
    var didLoadPage : Boolean = false
    private lateinit var choosenImage : ImageView
    private lateinit var newCaptionText : EditText
    private lateinit var uploadButton : Button

    /**
     * Compressed copy of the picked photo. It is null until a photo is chosen and again after a
     * scan rejects it, and handleFeedUpload does nothing while it is null.
     */
    private var picBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "New Feed"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_new_feed)

        newCaptionText = findViewById(R.id.new_caption_text)
        newCaptionText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        progressBar = findViewById(R.id.progressBar)
        sprite = Circle()
        progressBar?.indeterminateDrawable = sprite
        // The spinner stays hidden until an upload starts, and bringToFront keeps it drawn above
        // the image preview.
        progressBar?.visibility = View.INVISIBLE
        progressBar?.bringToFront()

        choosenImage = findViewById(R.id.choosen_image)
        uploadButton = findViewById(R.id.submit_button)
        uploadButton.text = "Upload"
        uploadButton.setTextColor(Color.WHITE)
        uploadButton.setOnClickListener{handleFeedUpload()}

        // Runs after every view is bound, because the picker result goes to handleNewFeed, which
        // writes into choosenImage.
        verifyStoragePermission()

    }

    fun verifyStoragePermission(){
        // On API 22 and lower, permissions are granted at install time, so the picker opens
        // without asking.
        if(Build.VERSION.SDK_INT <=Build.VERSION_CODES.LOLLIPOP_MR1){
            displayPhotoManager()
        }else{
            // already have permission
            // else request for permission
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!=
                PackageManager.PERMISSION_GRANTED){
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),PERMISSIONS_STORAGE)
            } else{
                displayPhotoManager()
            }
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial, or an empty grant array from a cancelled request, does nothing: no picker
        // opens, picBitmap stays null and the upload button has no effect.
        if(requestCode == PERMISSIONS_STORAGE){
            if(grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                displayPhotoManager()
            }
        }
    }
    fun displayPhotoManager(){
        // multipleChoice combined with selectCount(1) caps the selection at one file, and
        // checkedList pre-checks the entries held in PhotoManager.mAlbumFiles.
        Album.image(this) // Image selection.
                .multipleChoice()
                .camera(true)
                .columnCount(3)
                .selectCount(1)
                .checkedList(PhotoManager.mAlbumFiles)
                .widget(
                        Widget.newDarkBuilder(this) // Widget
                                .navigationBarColor(Color.BLACK)
                                .toolBarColor(Color.BLACK)
                                .mediaItemCheckSelector(Color.BLACK, Color.GREEN)
                                .title("Photos")
                                .build()
                )
                .onResult {
                    runOnUiThread {
                        handleNewFeed(it)
                    }
                }.onCancel {
                    val progressDialog =MaterialDialog(this)
                    progressDialog.cornerRadius(16f)
                    progressDialog.title(null,"No photo were selected")
                    progressDialog.message(null,"Skipping photo upload!!")
                    progressDialog.show()

                    // The Timer thread is not a daemon; after 2000 ms it switches to the UI
                    // thread, since both dismissing the dialog and finishing the activity touch
                    // the UI.
                    Timer("SettingUp",false).schedule(2000){
                        runOnUiThread {
                            progressDialog.dismiss()
                            finish()
                        }
                    }
                }.start()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
    override fun onBackPressed() {
        finish()
    }

    fun handleNewFeed(pictures : ArrayList<AlbumFile>){
        // An empty result returns early and keeps any earlier picBitmap and preview unchanged.
        if(pictures.size==0){
            return
        }
        val imagePath = pictures.first().path
        // Only the first file's path is used, which matches the one-item limit set on the picker.
        picBitmap = SiliCompressor(this).getCompressBitmap(imagePath)

        choosenImage.setImageBitmap(picBitmap)
    }

    fun handleFeedUpload(){
        if(picBitmap==null)return
        // Locking the caption and the button blocks a second upload while one is running. Only a
        // scan rejection unlocks them; every other outcome finishes the activity.
        progressBar?.visibility = View.VISIBLE
        newCaptionText.isEnabled = false
        uploadButton.isEnabled = false

        // scan before uploading to firebase
        val bitmapClone = picBitmap!!.copy(picBitmap!!.config,true)
        // The scan gets a mutable copy, so nothing it does can change picBitmap. The first lambda
        // runs when the image passes and the second when it fails.
        Helper.scanImage(bitmapClone, {
            // the image passed the scan, upload it to storage
            picBitmap?.let { bitmap ->
                val outputStream = ByteArrayOutputStream()
                // The bitmap is re-encoded at full JPEG quality, and a random UUID file name stops
                // one upload from overwriting another.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                val imageRef = FirebaseStorage.getInstance().reference
                        .child("feeds/${UUID.randomUUID()}.jpg")
                imageRef.putBytes(outputStream.toByteArray())
                        .addOnFailureListener(UploadFailureListener(this))
                        .addOnSuccessListener(UploadSuccessListener(this, imageRef))
            }
        }, {
            // the image did not pass the scan
            runOnUiThread {
                // With picBitmap cleared, pressing the button again cannot resend the rejected
                // image.
                picBitmap = null
                progressBar?.visibility = View.INVISIBLE
                newCaptionText.isEnabled = true
                uploadButton.isEnabled = true
            }
        })
    }

    /**
     * Holds the activity so that the toast and finish run on its UI thread when the Storage upload
     * fails.
     */
    private class UploadFailureListener(private val activity: NewFeedActivity) : OnFailureListener{
        override fun onFailure(exception: Exception) {
            activity.runOnUiThread {
                Toast.makeText(activity,"Feed Upload Failed. Try Again",Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }
    }
    /**
     * After the upload succeeds, this listener fetches the file's download URL, stores it under
     * the user's document, and only then publishes the feed entry.
     */
    private class UploadSuccessListener(private val activity: NewFeedActivity, private val imageRef : StorageReference) : OnSuccessListener<UploadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
            imageRef.downloadUrl.addOnSuccessListener {
                val picUrl = it.toString()
                val userUid = Shared.currentUser.id
                val db = FirebaseFirestore.getInstance()
                val imgCollection = db.collection("imageCollection").document(userUid)
                // arrayUnion adds the URL only if it is not already in imageUrls; set with merge
                // creates the document on the first upload. The complete listener runs whether the
                // write succeeds or fails, so the feed post below goes ahead either way.
                imgCollection.set(hashMapOf("imageUrls" to FieldValue.arrayUnion(picUrl)), SetOptions.merge()).addOnCompleteListener {task ->
                    // add this to the front of the image urls
                    if(Shared.currentUser.imageUrls.size>0){
                        // The URL goes to the front only when the cached list already has entries,
                        // so an empty cached list stays empty.
                        Shared.currentUser.imageUrls.add(0,picUrl)
                    }
                    // The caption is read when the write completes. The field has been disabled
                    // since the upload began, so the text is what the user left in it.
                    val caption = activity.newCaptionText.text.toString()
                    Helper.addNewPicAsNewFeed(picUrl,caption){
                        // The callback gets a Boolean that tells whether Helper.addNewPicAsNewFeed
                        // succeeded.
                        if(it){
                            // upload success
                            activity.runOnUiThread {
                                // Notifies any in-process receiver registered for
                                // Constants.newFeedsShared, before the activity closes.
                                LocalBroadcastManager
                                        .getInstance(activity)
                                        .sendBroadcast(Intent(Constants.newFeedsShared))

                                Toast.makeText(activity,"New Feed Uploaded.",Toast.LENGTH_SHORT).show()
                                activity.finish()
                            }
                        }else{
                            activity.runOnUiThread {
                                Toast.makeText(activity,"Feed Upload Failed. Try Again",Toast.LENGTH_SHORT).show()
                                activity.finish()
                            }
                        }
                    }

                }
            }
        }

    }

}
