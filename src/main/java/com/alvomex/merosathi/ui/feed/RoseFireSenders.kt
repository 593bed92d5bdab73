/*
 * Turns a reaction map keyed by single letters into per-kind lists of user ids and answers whether
 * a given user has reacted. Keys r, p, y and w hold four rose colours, which roseCount and
 * didSendRoseBy treat as one group, while f holds fire apart from them.
 */
package com.alvomex.merosathi.ui.feed

class RoseFireSenders(val id: String, dict: Map<String, Any>) {

    var redSenders: MutableList<String> = ArrayList()
    var pinkSenders: MutableList<String> = ArrayList()
    var yellowSenders: MutableList<String> = ArrayList()
    var whiteSenders: MutableList<String> = ArrayList()
    // Always reflects the current number of rose senders; the stored value is never read
    var roseCount: Int = 0
        get() = redSenders.count() + pinkSenders.count() + yellowSenders.count() + whiteSenders.count()
    var fireSenders: MutableList<String> = ArrayList()

    /**
     * Each key is read only when its value is a list. A missing key or a value of another type
     * leaves that list empty, and non-String items are skipped, so {"r": ["a", 3]} gives
     * redSenders ["a"].
     */
    init {
        (dict["r"] as? MutableList<*>)?.let { list ->
            list.forEach { item ->
                if (item is String) {
                    redSenders.add(item)
                }
            }
        }

        (dict["p"] as? MutableList<*>)?.let { list ->
            list.forEach { item ->
                if (item is String) {
                    pinkSenders.add(item)
                }
            }
        }

        (dict["y"] as? MutableList<*>)?.let { list ->
            list.forEach { item ->
                if (item is String) {
                    yellowSenders.add(item)
                }
            }
        }

        (dict["w"] as? MutableList<*>)?.let { list ->
            list.forEach { item ->
                if (item is String) {
                    whiteSenders.add(item)
                }
            }
        }

        (dict["f"] as? MutableList<*>)?.let { list ->
            list.forEach { item ->
                if (item is String) {
                    fireSenders.add(item)
                }
            }
        }
    }

    /**
     * An id found in any of the four colour lists counts as a rose, so a user who is only in
     * pinkSenders also returns true.
     */
    fun didSendRoseBy(id: String): Boolean {
        if (redSenders.contains(id)) return true
        if (pinkSenders.contains(id)) return true
        if (yellowSenders.contains(id)) return true
        if (whiteSenders.contains(id)) return true
        return false
    }

    fun didSendFireBy(id: String): Boolean {
        return fireSenders.contains(id)
    }

}
