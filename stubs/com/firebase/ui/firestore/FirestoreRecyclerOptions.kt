// Stand-in for FirebaseUI's FirestoreRecyclerOptions (com.firebaseui:firebase-ui-firestore): the type only.
package com.firebase.ui.firestore

class FirestoreRecyclerOptions<T>
