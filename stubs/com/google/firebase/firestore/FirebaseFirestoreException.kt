// Stand-in for Cloud Firestore's FirebaseFirestoreException (com.google.firebase:firebase-firestore).
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}
