// Stand-in for Cloud Firestore's EventListener (com.google.firebase:firebase-firestore): snapshot listener callback.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
