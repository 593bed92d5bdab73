// Stand-in for Cloud Storage for Firebase's FirebaseStorage (com.google.firebase:firebase-storage): objects kept as files in a local folder.
package com.google.firebase.storage

import android.net.Uri
import java.io.File

class FirebaseStorage private constructor() {
    /** Where the objects live: <tmpdir>/merosathi-storage/<path>. */
    internal val root = File(System.getProperty("java.io.tmpdir"), "merosathi-storage")

    val reference: StorageReference get() = StorageReference(this, "")

    /** Maps a download URL (a file: URI under the storage folder) back to its reference. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val prefix = Uri.fromFile(root).toString() + "/"
        require(fullUrl.startsWith(prefix)) { "The storage Uri could not be parsed: $fullUrl" }
        return StorageReference(this, Uri.decode(fullUrl.removePrefix(prefix)))
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic fun getInstance(): FirebaseStorage = instance
    }
}
