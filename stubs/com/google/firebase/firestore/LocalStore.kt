// Stand-in for Cloud Firestore's backend (com.google.firebase:firebase-firestore): the in-memory document store of this process.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Date

/** Documents by full path ("users/abc", "messages/t/chats/x"); snapshot listeners are refreshed after every write. */
internal object LocalStore {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch>()

    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Runs [block] now, under the store lock, and completes the task with its result on the main looper. */
    fun <T> result(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        try {
            val value = synchronized(this) { block() }
            post { source.setResult(value) }
        } catch (e: FirebaseFirestoreException) {
            post { source.setException(e) }
        }
        return source.task
    }

    @Synchronized fun get(path: String): Map<String, Any?>? = docs[path]?.let { copy(it) }

    @Synchronized fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        docs.filterKeys { it.startsWith("$collectionPath/") && it.indexOf('/', collectionPath.length + 1) < 0 }
            .map { (path, fields) -> path.substring(collectionPath.length + 1) to copy(fields) }

    @Synchronized fun put(path: String, fields: Map<String, Any?>?) {
        if (fields == null) docs.remove(path) else docs[path] = fields
        watches.toList().forEach { it.refresh(it) }
    }

    @Synchronized fun clear() {
        docs.clear()
        watches.toList().forEach { it.refresh(it) }
    }

    @Synchronized fun watch(refresh: (Watch) -> Unit): ListenerRegistration {
        val watch = Watch(refresh)
        watches.add(watch)
        refresh(watch)
        return watch
    }

    @Synchronized fun unwatch(watch: Watch) {
        watches.remove(watch)
    }

    @Suppress("UNCHECKED_CAST")
    private fun copy(fields: Map<String, Any?>) = norm(fields) as Map<String, Any?>
}

/** One snapshot listener: [refresh] recomputes its result and hands a changed one to [deliver]. */
internal class Watch(val refresh: (Watch) -> Unit) : ListenerRegistration {
    @Volatile private var active = true

    fun deliver(block: () -> Unit) = LocalStore.post { if (active) block() }

    override fun remove() {
        active = false
        LocalStore.unwatch(this)
    }
}

/** Values as the service keeps them: integers as Long, floats as Double, lists and maps as fresh copies. */
internal fun norm(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> HashMap<String, Any?>().also { map -> value.forEach { (k, v) -> map[k as String] = norm(v) } }
    is List<*> -> value.mapTo(ArrayList()) { norm(it) }
    is Array<*> -> value.mapTo(ArrayList()) { norm(it) }
    else -> value
}

private fun rank(value: Any?) = when (value) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Date -> 3
    is String -> 4
    is List<*> -> 5
    else -> 6
}

internal fun sameType(a: Any?, b: Any?) = rank(a) == rank(b)

/** Firestore's value order: by type first, numbers numerically whatever their boxed type, strings lexicographically. */
internal fun cmp(a: Any?, b: Any?): Int {
    val byType = rank(a).compareTo(rank(b))
    if (byType != 0) return byType
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Date -> a.compareTo(b as Date)
        is String -> a.compareTo(b as String)
        is List<*> -> {
            b as List<*>
            for (i in 0 until minOf(a.size, b.size)) {
                val c = cmp(a[i], b[i])
                if (c != 0) return c
            }
            a.size.compareTo(b.size)
        }
        else -> 0
    }
}

internal fun same(a: Any?, b: Any?) = if (a is Number && b is Number) cmp(a, b) == 0 else a == b
