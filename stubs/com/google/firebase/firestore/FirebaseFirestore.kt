// Stand-in for Cloud Firestore's FirebaseFirestore (com.google.firebase:firebase-firestore): one in-memory database per process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    /** Empties the in-memory database (tests start from a clean store with it). */
    fun clearPersistence(): Task<Void> = LocalStore.result {
        LocalStore.clear()
        null
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}
