// Stand-in for Firebase Realtime Database's OnDisconnect (com.google.firebase:firebase-database): writes kept for when this client disconnects.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class OnDisconnect internal constructor(private val database: FirebaseDatabase, private val path: String) {
    fun setValue(value: Any?): Task<Void> {
        synchronized(database) { database.onDisconnectValues[path] = value }
        return Tasks.forResult(null)
    }
}
