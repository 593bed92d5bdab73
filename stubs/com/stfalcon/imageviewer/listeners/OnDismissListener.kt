// Stand-in for StfalconImageViewer's OnDismissListener (com.stfalcon.imageviewer), written from the app's call sites.
package com.stfalcon.imageviewer.listeners

fun interface OnDismissListener {
    fun onDismiss()
}
