// Stand-in for Cloud Firestore's FieldValue (com.google.firebase:firebase-firestore): write sentinels resolved against the stored value.
package com.google.firebase.firestore

import java.util.Date

class FieldValue private constructor(internal val resolve: (Any?) -> Any?) {
    companion object {
        /** Integer stays integer while both sides are; a missing or non-number field becomes the operand. */
        @JvmStatic fun increment(l: Long): FieldValue = FieldValue { old ->
            when (old) {
                is Long -> old + l
                is Number -> old.toDouble() + l
                else -> l
            }
        }

        @JvmStatic fun increment(d: Double): FieldValue = FieldValue { old -> if (old is Number) old.toDouble() + d else d }

        @JvmStatic fun arrayUnion(vararg elements: Any): FieldValue = FieldValue { old ->
            val list = ArrayList((old as? List<*>).orEmpty())
            for (element in elements.map { norm(it) }) if (list.none { same(it, element) }) list.add(element)
            list
        }

        @JvmStatic fun arrayRemove(vararg elements: Any): FieldValue = FieldValue { old ->
            (old as? List<*>).orEmpty().filterTo(ArrayList()) { item -> elements.none { same(item, norm(it)) } }
        }

        @JvmStatic fun serverTimestamp(): FieldValue = FieldValue { Date() }
    }
}
