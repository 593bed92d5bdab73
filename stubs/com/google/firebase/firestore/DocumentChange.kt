// Stand-in for Cloud Firestore's DocumentChange (com.google.firebase:firebase-firestore): one change between two query results.
package com.google.firebase.firestore

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
