// Stand-in for Album's ImageChoice (com.yanzhenjie.album), written from the app's call sites.
package com.yanzhenjie.album.api.choice

import android.content.Context
import com.yanzhenjie.album.api.ImageMultipleWrapper

class ImageChoice(private val context: Context) {
    fun multipleChoice(): ImageMultipleWrapper = ImageMultipleWrapper(context)
}
