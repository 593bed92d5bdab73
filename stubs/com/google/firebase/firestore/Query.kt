// Stand-in for Cloud Firestore's Query (com.google.firebase:firebase-firestore): filters, order, cursor and limit evaluated on the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import kotlin.math.sign

private typealias Doc = Pair<String, Map<String, Any?>>

open class Query internal constructor(
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val rangeField: String? = null,
    private val max: Long = Long.MAX_VALUE,
    private val after: DocumentSnapshot? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun next(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        rangeField: String? = this.rangeField,
        max: Long = this.max,
        after: DocumentSnapshot? = this.after
    ) = Query(path, filters + listOfNotNull(filter), orders + listOfNotNull(order), rangeField, max, after)

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = norm(value)
        return next(filter = { it.containsKey(field) && same(it[field], wanted) })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = norm(value)
        return next(filter = { (it[field] as? List<*>)?.any { item -> same(item, wanted) } == true })
    }

    fun whereGreaterThan(field: String, value: Any): Query = range(field, value, 1)

    fun whereLessThan(field: String, value: Any): Query = range(field, value, -1)

    private fun range(field: String, value: Any, sign: Int): Query {
        val bound = norm(value)
        return next(filter = { it.containsKey(field) && sameType(it[field], bound) && cmp(it[field], bound).sign == sign }, rangeField = field)
    }

    fun orderBy(field: String, direction: Direction): Query = next(order = field to direction)

    // No check here; Firestore rejects a limit that is not positive with IllegalArgumentException,
    // while this stub returns nothing for 0.
    fun limit(limit: Long): Query = next(max = limit)

    // A snapshot of a missing document is accepted here and compared with empty fields; Firestore
    // throws IllegalArgumentException for it.
    fun startAfter(snapshot: DocumentSnapshot): Query = next(after = snapshot)

    fun get(): Task<QuerySnapshot> = LocalStore.result {
        val results = results()
        QuerySnapshot(results, results.map { DocumentChange(DocumentChange.Type.ADDED, it) })
    }

    /** Fires at once, then after every write that changes the result, with the changes since the previous result. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var previous: List<QueryDocumentSnapshot>? = null
        return LocalStore.watch { watch ->
            val before = previous.orEmpty()
            val now = results()
            val changes = ArrayList<DocumentChange>()
            for (doc in now) {
                val old = before.firstOrNull { it.id == doc.id }
                if (old == null) changes.add(DocumentChange(DocumentChange.Type.ADDED, doc))
                else if (old.data != doc.data) changes.add(DocumentChange(DocumentChange.Type.MODIFIED, doc))
            }
            before.filter { old -> now.none { it.id == old.id } }.mapTo(changes) { DocumentChange(DocumentChange.Type.REMOVED, it) }
            if (previous == null || changes.isNotEmpty()) {
                previous = now
                val snapshot = QuerySnapshot(now, changes)
                // The error argument is always null in this stub, whereas Firestore can deliver a
                // FirebaseFirestoreException to the listener instead of a snapshot.
                watch.deliver { listener.onEvent(snapshot, null) }
            }
        }
    }

    /** Without orderBy, a range filter orders by its field; ties and the rest go by document id. */
    @Suppress("UNCHECKED_CAST")
    private fun results(): List<QueryDocumentSnapshot> {
        val order = if (orders.isEmpty() && rangeField != null) listOf(rangeField to Direction.ASCENDING) else orders
        val idDirection = order.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<Doc> { a, b ->
            for ((field, direction) in order) {
                val c = cmp(a.second[field], b.second[field])
                if (c != 0) return@Comparator if (direction == Direction.ASCENDING) c else -c
            }
            val c = a.first.compareTo(b.first)
            if (idDirection == Direction.ASCENDING) c else -c
        }
        val cursor: Doc? = after?.let { it.id to it.data.orEmpty() }
        return LocalStore.children(path)
            .filter { (_, fields) -> filters.all { it(fields) } && order.all { fields.containsKey(it.first) } }
            .sortedWith(comparator)
            .filter { cursor == null || comparator.compare(it, cursor) > 0 }
            .take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { QueryDocumentSnapshot(it.first, it.second as Map<String, Any>) }
    }
}
