// Stand-in for Cloud Firestore's DocumentReference (com.google.firebase:firebase-firestore): reads and writes one document of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = LocalStore.result { snapshot() }

    @Suppress("UNCHECKED_CAST")
    private fun snapshot() = DocumentSnapshot(id, LocalStore.get(path) as Map<String, Any>?)

    /** Replaces the whole document. */
    fun set(data: Any): Task<Void> = write(data as Map<*, *>, merge = false, mustExist = false)

    /** With [SetOptions.merge], the given fields are written over the existing ones. */
    fun set(data: Any, options: SetOptions): Task<Void> = write(data as Map<*, *>, merge = true, mustExist = false)

    fun update(field: String, value: Any?): Task<Void> = write(mapOf(field to value), merge = true, mustExist = true)

    fun update(data: Map<String, Any>): Task<Void> = write(data, merge = true, mustExist = true)

    fun delete(): Task<Void> = LocalStore.result {
        LocalStore.put(path, null)
        null
    }

    /** Fires at once, then after every write that changes this document. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        var previous: DocumentSnapshot? = null
        return LocalStore.watch { watch ->
            val last = previous
            val now = snapshot()
            if (last == null || last.data != now.data) {
                previous = now
                watch.deliver { listener.onEvent(now, null) }
            }
        }
    }

    /** An update of a missing document fails with NOT_FOUND and writes nothing. */
    private fun write(data: Map<*, *>, merge: Boolean, mustExist: Boolean): Task<Void> = LocalStore.result {
        val old = LocalStore.get(path)
        if (mustExist && old == null) {
            throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        val fields = HashMap(if (merge) old.orEmpty() else emptyMap())
        for ((key, value) in data) {
            key as String
            fields[key] = if (value is FieldValue) value.resolve(fields[key]) else norm(value)
        }
        LocalStore.put(path, fields)
        null
    }
}
