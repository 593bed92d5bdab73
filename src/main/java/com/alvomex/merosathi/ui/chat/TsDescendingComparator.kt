package com.alvomex.merosathi.ui.chat

import com.alvomex.merosathi.ui.messages.Message

/**
 * Newest first: ts 200 sorts before ts 100.
 */
class TsDescendingComparator : java.util.Comparator<Message> {
    override fun compare(msg1: Message, msg2: Message): Int {
        return compareValues(msg2.ts, msg1.ts)
    }
}
