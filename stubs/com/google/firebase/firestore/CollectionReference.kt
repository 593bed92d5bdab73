// Stand-in for Cloud Firestore's CollectionReference (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class CollectionReference internal constructor(path: String) : Query(path) {
    fun document(documentPath: String): DocumentReference = DocumentReference("$path/$documentPath")

    /** Writes [data] to a new document with a generated 20-character id. */
    fun add(data: Any): Task<DocumentReference> {
        val id = (1..20).map { CHARS[random.nextInt(CHARS.length)] }.joinToString("")
        val reference = document(id)
        reference.set(data)
        return LocalStore.result { reference }
    }

    private companion object {
        const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}
