package com.alvomex.merosathi.ui.loginRegister

import android.net.Uri
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class UploadSuccessListener(private val upload: UploadProfileImage,
                            private val imageRef: StorageReference) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
        // The user details are saved with the photo once the download URL has been fetched; if
        // fetching it fails, they are saved without it, as after a failed upload.
        imageRef.downloadUrl.addOnFailureListener(UploadFailureListener(upload)).addOnSuccessListener(object : OnSuccessListener<Uri> {
            override fun onSuccess(uri: Uri?) {
                val uriInString = uri!!.toString()
                // The URL goes into both the image list and the profile field.
                Shared.currentUser.imageUrls.add(uriInString)
                Shared.currentUser.profileImageUrl = uriInString
                upload.activity.saverUserDetailsToDataBase()
            }
        })
    }
}
