/*
 * Lets the user pick up to two images from the gallery or camera, compresses each one, passes a
 * copy to Helper.scanImage, and uploads the pictures that reach its first callback to Firebase
 * Storage, recording each download URL in the user's Firestore document. onCreateView sets up a
 * hidden label and spinner and starts the permission check, which opens displayPhotoManager once
 * read access is held, either at once or through onRequestPermissionsResult. The picker hands its
 * selection to handleImages on the UI thread, and a cancel shows a dialog before popping the
 * fragment. handleImages counts finished pictures in one local counter that all of its callbacks
 * share, and pops the fragment after the last picture finishes, whether it succeeded or failed.
 */
package com.alvomex.merosathi.ui.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.PhotoManager
import com.alvomex.merosathi.model.Shared
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.iceteck.silicompressorr.SiliCompressor
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Upload screen with a label and spinner; both views stay null until onCreateView runs, so every
 * access goes through a safe call.
 */
class CameraFragment : Fragment() {
    var titleTextView: TextView? = null
    var progressBar: ProgressBar? = null
    var sprite: Circle? = null
    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    val PERMISSIONS_STORAGE = 200 //Any number
    lateinit var mAlbumFiles: ArrayList<AlbumFile>
    lateinit var mAdapter: Adapter

    var didLoadPage = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_camera, container, false)

        titleTextView = root.findViewById(R.id.savingLabel)
        // Stays hidden until handleImages starts an upload.
        titleTextView?.visibility = View.INVISIBLE

        progressBar = root.findViewById(R.id.progressBar)
        sprite = Circle()

        // The spinner's indeterminate animation is drawn by the SpinKit Circle drawable.
        progressBar?.indeterminateDrawable = sprite
        progressBar?.visibility = View.INVISIBLE

        // The picker flow starts as soon as the view exists, with no user action needed.
        verifyStoragePermission()


        return root
    }


    fun verifyStoragePermission() {
        // Runtime permissions start at API 23, so on API 22 (LOLLIPOP_MR1) or lower the
        // install-time grant is enough and the picker opens at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            displayPhotoManager()
            return
        }
        // Check if we have read permission
        val permission =
            ActivityCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        // When access is missing, the picker opens only after the answer arrives in
        // onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSIONS_STORAGE
            )
        } else {
            // we already have permission, lets use it!
            displayPhotoManager()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked, since only one permission is asked for. A denial or an
        // empty result (a cancelled request) opens nothing, and the screen keeps its hidden label
        // and spinner.
        if (requestCode == PERMISSIONS_STORAGE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // was granted, lets do our file work
            displayPhotoManager()
        }
    }

    /**
     * Opens the Album picker with multiple choice, camera capture, three columns and at most two
     * picks, with PhotoManager.mAlbumFiles already checked.
     */
    fun displayPhotoManager() {
        Album.image(this) // Image selection.
            .multipleChoice()
            .camera(true)
            .columnCount(3)
            .selectCount(2)
            .checkedList(PhotoManager.mAlbumFiles)
            .widget(
                Widget.newDarkBuilder(context)
                    .navigationBarColor(Color.BLACK) // NavigationBar color.
                    .toolBarColor(Color.BLACK) // Toolbar color.
                    .mediaItemCheckSelector(Color.BLACK, Color.GREEN)
                    .title("Photos")
                    .build()
            )
            .onResult {
                // Called when the user selects a picture.
                activity?.runOnUiThread {

                    // handleImages changes views, so it is run on the UI thread. If the activity
                    // is already gone, the selection is dropped.
                    handleImages(it)
                }

            }
            .onCancel {
                // Called when the user cancels to select.
                if (context == null) {
                    // MaterialDialog needs a context. Once the fragment is detached, no dialog is
                    // shown and no pop happens.
                    return@onCancel
                }
                val dialog = MaterialDialog(context!!)
                        .cornerRadius(16f)
                        .title(text = "No photo were selected")
                        .message(text = "Skipping photo upload!!")

                dialog.show()

                // TimerTask runs on the timer's own thread, so the dismiss and the back-stack pop
                // after 2000 ms are posted back to the UI thread.
                val timerThread = Timer("SettingUp", false)
                timerThread.schedule(object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread {
                            dialog.dismiss()
                            fragmentManager?.popBackStack()
                        }
                    }
                }, 2000)
            }
            .start()
    }


    /**
     * Each picture ends in exactly one of three ways: Firestore completion, upload or URL failure,
     * or the scan's message callback. Each way adds one to the counter. With one picture the
     * counter goes from 1 to 2, and 2 > 1 pops the fragment.
     */
    fun handleImages(pictures: ArrayList<AlbumFile>) {
        // Called when the user selects a picture.
        //It handles the images. Saves it to firebase
        var imageUploadCount = 1
        titleTextView?.text = "Uploading ..."
        titleTextView?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE


        for (img in pictures) {
            // With a single picture the label stays at the plain "Uploading ..." text.
            if (pictures.size > 1) {
                titleTextView?.text = "Uploading ... (${imageUploadCount}/2)"
            }
            val path = img.path
            // The compressed bitmap is decoded from the file path on the calling thread, which is
            // the UI thread when called from the picker result.
            val localResourceBitmap = SiliCompressor(context)
                .getCompressBitmap(path)

            // The scan gets a mutable copy, and the original bitmap is the one later encoded to
            // JPEG for upload.
            var tBitmap = localResourceBitmap.copy(localResourceBitmap.config, true)
            Helper.scanImage(tBitmap,{
                // Get a reference to the storage service, using the default Firebase App
                val storage = FirebaseStorage.getInstance()
                // Create a storage reference from our app
                val storageRef = storage.reference
                // Create a child reference
                // imagesRef now points to "profileImages/<uuid>.jpg"
                val imageuid = UUID.randomUUID().toString()
                // A random UUID gives each upload its own object name under profileImages.
                val imagesRef = storageRef.child("profileImages/${imageuid}.jpg")

                val baos = ByteArrayOutputStream()
                baos.reset()
                // The compressed bitmap is re-encoded as JPEG at quality 100 into memory for
                // putBytes.
                localResourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val data = baos.toByteArray()
                var uploadTask = imagesRef.putBytes(data)
                // A failed upload, or a failed fetch of its URL, is shown and counts as a finished
                // picture, as a scan failure does below.
                val uploadFailed = OnFailureListener {
                    titleTextView?.text = "Error uploading picture"
                    imageUploadCount++
                    if (imageUploadCount > pictures.size) {
                        progressBar?.visibility = View.INVISIBLE
                        Timer("SettingUp", false).schedule(object : TimerTask() {
                            override fun run() {
                                activity?.runOnUiThread {
                                    titleTextView?.visibility = View.INVISIBLE
                                    fragmentManager?.popBackStack()
                                }
                            }
                        }, 1500)
                    }
                }
                // The steps run in a chain: upload the bytes, then fetch the download URL, then
                // write to Firestore. A failure in either of the first two steps goes to the same
                // uploadFailed listener.
                uploadTask.addOnFailureListener(uploadFailed).addOnSuccessListener { taskSnapshot ->
                    imagesRef.downloadUrl.addOnFailureListener(uploadFailed).addOnSuccessListener { imageUrl ->
                        val url = imageUrl.toString()
                        // The current user's id is used as the document key in imageCollection.
                        val dbid = Shared.currentUser.id
                        val db = FirebaseFirestore.getInstance()
                        // arrayUnion adds the url only if it is not already in imageUrls. Set
                        // with merge creates the document on the first upload.
                        db.collection("imageCollection").document(dbid).set(
                                hashMapOf("imageUrls" to
                                FieldValue.arrayUnion(url
                                )), SetOptions.merge()
                            ).addOnCompleteListener {
                                // addOnCompleteListener also fires when the Firestore write fails,
                                // so this step and the counter below run either way. The URL is
                                // put at the front of the in-memory list only if that list already
                                // has entries.
                                if (Shared.currentUser.imageUrls.size > 0){
                                    Shared.currentUser.imageUrls.add(0, url)
                                }

                                // Called with the URL, an empty string and an empty callback, so
                                // its outcome does not affect this screen.
                                Helper.addNewPicAsNewFeed(
                                    url,
                                    ""
                                ) { }

                                activity?.runOnUiThread {
                                    // The counter starts at 1 and the success and both failure
                                    // paths add one, so with 2 pictures it reaches 3 after both
                                    // finish. Only then is the fragment popped.
                                    imageUploadCount++
                                    if (imageUploadCount > pictures.size) {
                                        // All pictures are finished. The label shows this text for
                                        // 1000 ms before it is hidden and the fragment is popped.
                                        titleTextView?.text = "Uploading completed!"
                                        progressBar?.visibility = View.INVISIBLE

                                        val timerThread = Timer("SettingUp", false)
                                        timerThread.schedule(object : TimerTask() {
                                            override fun run() {
                                                activity?.runOnUiThread {
                                                    titleTextView?.visibility =
                                                        View.INVISIBLE
                                                    fragmentManager?.popBackStack()
                                                }
                                            }
                                        }, 1000)

                                    } else {
                                        // Shows the next picture's index. After the first of two
                                        // pictures the counter is 2, so the label reads (2/2).
                                        titleTextView?.text =
                                            "Uploading ... (${imageUploadCount}/2)"
                                    }
                                }
                            }

                    }
                }

                },{ activity?.runOnUiThread {

                    // Second scanImage callback: its message replaces the label text, and the
                    // picture counts as finished without being uploaded.
                    titleTextView?.text = it
                    imageUploadCount++
                    if (imageUploadCount > pictures.size) {
                        progressBar?.visibility = View.INVISIBLE

                        val timerThread = Timer("SettingUp", false)
                        timerThread.schedule(object : TimerTask() {
                            override fun run() {
                                activity?.runOnUiThread {
                                    titleTextView?.visibility = View.INVISIBLE
                                    fragmentManager?.popBackStack()
                                }
                            }
                        }, 1500)

                    } else {
                        // The scan message stays on the first line, above the progress text for
                        // the remaining picture.
                        titleTextView?.text =
                            "${it}\nNow Uploading ... (${imageUploadCount}/2)"
                    }

                } }
            )

        }
    }


    /**
     * Any result delivered to this fragment pops it at once, whatever the request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        fragmentManager?.popBackStackImmediate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Removes actionbar
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (activity as? AppCompatActivity)?.supportActionBar?.setShowHideAnimationEnabled(false)

    }

}
