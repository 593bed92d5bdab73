// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database): one path of the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: String) {
    fun setValue(value: Any?): Task<Void> {
        synchronized(database) { database.values[path] = value }
        return Tasks.forResult(null)
    }

    fun onDisconnect(): OnDisconnect = OnDisconnect(database, path)
}
