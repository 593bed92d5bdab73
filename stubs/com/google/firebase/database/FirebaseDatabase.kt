// Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase:firebase-database): an in-memory tree of this process.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    /** Values by path, and the values to write there when this client disconnects. */
    internal val values = HashMap<String, Any?>()
    internal val onDisconnectValues = HashMap<String, Any?>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic fun getInstance(): FirebaseDatabase = instance
    }
}
