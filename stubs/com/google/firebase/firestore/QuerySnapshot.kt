// Stand-in for Cloud Firestore's QuerySnapshot (com.google.firebase:firebase-firestore): one query result.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    private val results: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = results

    val isEmpty: Boolean get() = results.isEmpty()

    override fun iterator(): Iterator<QueryDocumentSnapshot> = results.iterator()
}
