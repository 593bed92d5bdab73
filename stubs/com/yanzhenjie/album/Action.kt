// Stand-in for Album's Action (com.yanzhenjie.album), written from the app's call sites.
package com.yanzhenjie.album

/** Receives the picker's outcome: the chosen files, or a cancel message. */
fun interface Action<T> {
    fun onAction(result: T)
}
