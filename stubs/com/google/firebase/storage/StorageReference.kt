// Stand-in for Cloud Storage for Firebase's StorageReference (com.google.firebase:firebase-storage): one object path in the local folder.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    private val file get() = File(storage.root, path)

    fun child(pathString: String): StorageReference =
        StorageReference(storage, if (path.isEmpty()) pathString else "$path/$pathString")

    fun putBytes(bytes: ByteArray): UploadTask {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return UploadTask(complete { UploadTask.TaskSnapshot() })
    }

    /** A file: URI that Glide loads; fails when nothing was uploaded here. */
    val downloadUrl: Task<Uri> get() = complete { Uri.fromFile(file) }

    /** Fails when nothing was uploaded here. */
    fun delete(): Task<Void> = complete { file.delete(); null }

    private fun <T> complete(result: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        val error = if (file.isFile) null else FileNotFoundException("Object does not exist at location: $path")
        val value = if (error == null) result() else null
        Handler(Looper.getMainLooper()).post { if (error != null) source.setException(error) else source.setResult(value) }
        return source.task
    }
}
