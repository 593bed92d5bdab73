// Stand-in for Cloud Firestore's SetOptions (com.google.firebase:firebase-firestore): the merge option of set().
package com.google.firebase.firestore

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic fun merge(): SetOptions = MERGE
    }
}
