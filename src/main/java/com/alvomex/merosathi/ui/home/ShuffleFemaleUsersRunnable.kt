/*
 * A Runnable that shuffles, in place, the female user list held by the listener's fragment.
 */
package com.alvomex.merosathi.ui.home

import java.util.Collections

class ShuffleFemaleUsersRunnable (private val listener: FemaleMsUsersSuccessListener): Runnable {
    override fun run() {
        Collections.shuffle(listener.fragment.femaleFetchedUsers)
    }
}
