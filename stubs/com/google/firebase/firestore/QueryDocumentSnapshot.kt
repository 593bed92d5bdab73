// Stand-in for Cloud Firestore's QueryDocumentSnapshot (com.google.firebase:firebase-firestore): a document of a query result, always existing.
package com.google.firebase.firestore

class QueryDocumentSnapshot internal constructor(id: String, fields: Map<String, Any>) : DocumentSnapshot(id, fields) {
    override val data: Map<String, Any> get() = super.data!!
}
