// Stand-in for StfalconImageViewer's OnImageChangeListener (com.stfalcon.imageviewer), written from the app's call sites.
package com.stfalcon.imageviewer.listeners

fun interface OnImageChangeListener {
    fun onImageChange(position: Int)
}
