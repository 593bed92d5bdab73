package com.alvomex.merosathi.ui.chat

import com.alvomex.merosathi.ui.messages.Message

/**
 * Newest first: ts 200 sorts before ts 100. Non-Message items throw ClassCastException.
 */
class TsDescendingComparator<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val msg1 = o1 as Message
        val msg2 = o2 as Message
        return compareValues(msg2.ts, msg1.ts)
    }
}
