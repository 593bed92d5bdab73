/*
 * Compresses the chosen bitmap to JPEG and uploads it to Firebase Storage under profileImages with
 * a random UUID file name. UploadFailureListener handles a failure and UploadSuccessListener
 * handles a success. Either way the form activity ends up saving the user details.
 */
package com.alvomex.merosathi.ui.loginRegister

import android.graphics.Bitmap
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayOutputStream
import java.util.UUID

class UploadProfileImage(val activity: RegisterFormActivity, private val bitMap: Bitmap) : () -> Unit {
    override operator fun invoke() {
        val firebaseStorage = FirebaseStorage.getInstance()
        val storageRef = firebaseStorage.reference
        val filename = UUID.randomUUID().toString()
        val imgRef: StorageReference = storageRef.child("profileImages/$filename.jpg")
        val baos = ByteArrayOutputStream()
        baos.reset()
        // JPEG quality 100 is the highest.
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        // The whole JPEG is uploaded from one in-memory byte array.
        val uploadTask = imgRef.putBytes(baos.toByteArray())
        uploadTask.addOnFailureListener(UploadFailureListener(this))
                .addOnSuccessListener(UploadSuccessListener(this, imgRef))
    }
}
