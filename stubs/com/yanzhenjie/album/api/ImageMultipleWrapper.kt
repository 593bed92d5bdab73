// Stand-in for Album's ImageMultipleWrapper (com.yanzhenjie.album), written from the app's call sites.
package com.yanzhenjie.album.api

import android.content.Context
import android.content.Intent
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumPickerActivity
import com.yanzhenjie.album.api.widget.Widget

/** Collects the picker's settings and callbacks; start() opens AlbumPickerActivity. */
class ImageMultipleWrapper(private val context: Context) {
    internal var columnCount = 2
    internal var selectCount = Int.MAX_VALUE
    internal var checkedList: ArrayList<AlbumFile>? = null
    internal var widget: Widget? = null
    internal var resultAction: Action<ArrayList<AlbumFile>>? = null
    internal var cancelAction: Action<String>? = null

    /** There is no camera device here: the picker only lists files, whatever this says. */
    fun camera(hasCamera: Boolean): ImageMultipleWrapper = this

    fun columnCount(count: Int): ImageMultipleWrapper = apply { columnCount = count }
    fun selectCount(count: Int): ImageMultipleWrapper = apply { selectCount = count }
    fun checkedList(checked: ArrayList<AlbumFile>): ImageMultipleWrapper = apply { checkedList = checked }
    fun widget(widget: Widget): ImageMultipleWrapper = apply { this.widget = widget }
    fun onResult(action: Action<ArrayList<AlbumFile>>): ImageMultipleWrapper = apply { resultAction = action }
    fun onCancel(action: Action<String>): ImageMultipleWrapper = apply { cancelAction = action }

    fun start() {
        val key = AlbumPickerActivity.register(this)
        val intent = Intent(context, AlbumPickerActivity::class.java).putExtra(AlbumPickerActivity.EXTRA_KEY, key)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
